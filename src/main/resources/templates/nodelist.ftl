<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${title!}</title></head>
<body>
<h1>${title!}</h1>
<p><a href="/">back</a></p>
<#macro nodes label list>
<h2>${label}</h2>
<table border="1">
<tr><th>Address</th><th>Active</th><th>Added</th><th>Run time</th><th>Messages</th></tr>
<#list list as n>
<tr><td>${n.remoteSckAddr}</td><td>${n.active}</td><td>${n.dspAddTime()}</td><td>${n.runTime}</td><td>${n.msgCount}</td></tr>
</#list>
</table>
</#macro>
<@nodes "Default" d![]/>
<@nodes "Queue" q![]/>
<@nodes "Balance" b![]/>
</body>
</html>
