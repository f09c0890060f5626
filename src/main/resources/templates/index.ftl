<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>FMQ server</title></head>
<body>
<h1>FMQ server</h1>
<table border="1">
<#list dd0 as k, v>
<tr><th>${k}</th><td>${v}</td></tr>
</#list>
</table>

<h2>Names (${nodecount} nodes)</h2>
<table border="1">
<#list dd1 as k, v>
<tr><td><a href="/nodelist?name=${k?url("UTF-8")}">${k}</a></td><td>${v}</td></tr>
</#list>
</table>

<h2>Memory</h2>
<p>10 hours: ${memH}</p>
<p>10 days: ${memD}</p>

<h2>Node threads (${vcount})</h2>
<table border="1">
<#list dd2 as k, v>
<tr><td>${k}</td><td>${v}</td></tr>
</#list>
</table>

<h2>Threads (${thcount})</h2>
<table border="1">
<#list dd3 as k, v>
<tr><td>${k}</td><td>${v}</td></tr>
</#list>
</table>
</body>
</html>
