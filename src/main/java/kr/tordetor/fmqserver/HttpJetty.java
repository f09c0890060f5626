/*
 * Adds a status web server and periodic statistics on top of the mediator. init runs the parent
 * set-up first, then schedules three Quartz jobs and starts Jetty on the service port plus 10000.
 * The jobs sample memory every 5 minutes, write an hourly summary and record a daily memory
 * figure. Two servlets render FreeMarker templates from the classpath folder "templates": the
 * index page shows server, sender, node-thread and JVM-thread tables, and /nodelist shows the
 * nodes of one sender name. The index page reads the history lists and hourly throughput that the
 * jobs write.
 */
package kr.tordetor.fmqserver;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import kr.tordetor.Ftil;
import kr.tordetor.concurrent.ThreadUtils;
import kr.tordetor.quartz.QuartzAction;
import kr.tordetor.quartz.QuartzUtils;
import kr.tordetor.utils.ConstUtils;
import kr.tordetor.utils.JvmUtils;
import kr.tordetor.utils.LamUtils;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class HttpJetty extends MQMediator {
	private Date createTime = new Date();
	private long thputHour = 0;
	private final String NL_SP = ConstUtils.NEWLINE + "                    ";
	/**
	 * Holds the 5-minute memory samples; 12 of them span one hour, and the hourly job averages
	 * them.
	 */
	private List<Long> avgMem5m = LamUtils.newFixedList(12);
	/**
	 * Ten hourly average/total strings here and ten daily use/total strings below, shown newest
	 * first on the index page.
	 */
	private List<String> hisMem10h = LamUtils.newFixedList(10);
	private List<String> hisMem10d = LamUtils.newFixedList(10);

	@Override
	void init() {
		super.init();
		initQuartz();
		initHttp();
	}

	@SuppressWarnings("resource") private void initQuartz() {
		// Quartz cron fields start with seconds. job5m fires at second 1 of every fifth minute,
		// job1h at 00:02 past each hour, and job1d at 00:00:03 daily, so at the top of the hour
		// the jobs fire in separate seconds.
		QuartzUtils.init(1);
		QuartzUtils.invoke("job5m", "1 0/5 * * * ?", new QuartzAction() {
			@Override
			public void quartzDoIt(String jobName) {
				avgMem5m.add(JvmUtils.memUse());
			}
		});
		QuartzUtils.invoke("job1h", "2 0 * * * ?", new QuartzAction() {
			@Override
			public void quartzDoIt(String jobName) {
				// Copies the finished hour's message count for display, then restarts the counter
				// for the next hour.
				thputHour = msgCountHour;
				msgCountHour = 0;
				hisMem10h.add(Ftil.fff("%.1f/%s", Utils.avg(avgMem5m), JvmUtils.memTotal()));

				ThreadPoolExecutor p = ThreadUtils.getPool();
				logger.i(Ftil.fff("Hourly summary%sMemory usage, 10h:%s, 10d:%s%sThroughput(h):%,d /T:%,d%sThreadPool(active/pool/max) %s/%s/%s"
						, NL_SP, hisMem10h, hisMem10d, NL_SP
						, thputHour, getTotalMsgCount(), NL_SP
						, p.getActiveCount(), p.getPoolSize(), p.getLargestPoolSize()));
			}
		});
		QuartzUtils.invoke("job1d", "3 0 0 * * ?", new QuartzAction() {
			@Override
			public void quartzDoIt(String jobName) {
				hisMem10d.add(Ftil.fff("%s/%s", JvmUtils.memUse(), JvmUtils.memTotal()));
			}
		});
	}

	private void initHttp() {
		try {
		    // Jetty pool of at most 10 and at least 1 thread; idle threads stop after 10 seconds.
		    QueuedThreadPool threadPool = new QueuedThreadPool(10, 1, Utils._10SEC);
			final Server server = new Server(threadPool);

			HttpConfiguration httpConfig = new HttpConfiguration();
			// Allows request headers of up to 32768 bytes.
			httpConfig.setRequestHeaderSize(8 * 4096);

			// HTTP connector
			ServerConnector httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
			// The monitor port is the service port plus 10000, e.g. 7542 gives 17542. MQAcceptor's
			// plain-text reply to a GET reports the same number.
			httpConnector.setPort(portNo + 10000);
			server.addConnector(httpConnector);

			final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			context.setContextPath("/");
			context.addServlet(new ServletHolder(new Index()), "/");
			context.addServlet(new ServletHolder(new NodeList()), "/nodelist");

			// Both servlets look up the FreeMarker configuration under this attribute name.
			context.setAttribute("freemarkerConfig", createFreemarkerConfig());
			server.setHandler(context);

			server.start();
		}catch(Exception e) {
			// A start failure is only logged, and init returns normally without a status page.
			logger.e(e);
		}
	}

	private Configuration createFreemarkerConfig() throws IOException {
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
		cfg.setClassLoaderForTemplateLoading(this.getClass().getClassLoader(), "templates");
		cfg.setDefaultEncoding("UTF-8");
		return cfg;
	}

	private class NodeList extends HttpServlet {
		private static final long serialVersionUID = 2709123606167024820L;

		@Override
		protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
			Configuration cfg = (Configuration) req.getServletContext().getAttribute("freemarkerConfig");
			// Set on the shared configuration at each request, so booleans render as yes/no.
			cfg.setBooleanFormat("yes,no");
			Template template = cfg.getTemplate("nodelist.ftl");
		    
			String name = req.getParameter("name");
			Map<String, Object> model = new HashMap<>();
			model.put("title", name);

			// For an unknown or missing name only the title is set and the template gets no node
			// lists. Monitor nodes are never passed.
			if(hasKeyFromNL(name)) {
			    FromNodeList nl = getFnds(name);
	            model.put("d", nl.getDefNodes());
	            model.put("q", nl.getQueueNodes());
	            model.put("b", nl.getBalNodes());
			}

    		resp.setContentType("text/html; charset=UTF-8");
		    try(Writer out = resp.getWriter()) {
		        template.process(model, out);
		    }catch(TemplateException e) {
		        throw new ServletException("Template processing failed", e);
		    }
		}
	}

	private int getNodeCount() {
		return kvFromNodes.values().stream().mapToInt(x->x.getNodeCount()).sum();
	}

	private int getCurrReqCount() {
		return kvReqFromNodes.size();
	}

	private class Index extends HttpServlet {
		private static final long serialVersionUID = 3104997154414719881L;

		@Override
		protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
			Map<String, Object> model = new HashMap<>();

			// One snapshot feeds both the thread count row and the thread table.
			final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
			// Insertion order fixes the row order of the summary table.
			final Map<String, Object> dd = new LinkedHashMap<>();
			dd.put("Boot time", Utils.time(createTime));
			dd.put("Service port", String.valueOf(portNo));
			dd.put("Forward", getClusterIp());
			dd.put("Cluster", getClstAddr());
			dd.put("Thread count", threads.size());
			dd.put("Memory use/total/max", Ftil.fff("%d/%d/%d mb", JvmUtils.memUse(),JvmUtils.memTotal(),JvmUtils.memMax()));
			dd.put("Total msg count", Ftil.fff("%,d", getTotalMsgCount()));
			dd.put("Throughput(hour)", Ftil.fff("%,d", thputHour));
			dd.put("Current req. count", getCurrReqCount());
			dd.put("Platform", JvmUtils.platform());
			dd.put("Java", Ftil.fff("%s<br>Version %s", JvmUtils.jvm(), JvmUtils.version()));
			dd.put("FMQ version", MQServer.VERSION);
			model.put("dd0", dd);

			// Sorted by sender name; only senders with at least one non-monitor node are listed.
			final Map<String, String> dd1 = new TreeMap<>();
			model.put("dd1", dd1);
			model.put("nodecount", getNodeCount());
			kvFromNodes.entrySet().stream()
				.filter(x -> x.getValue().getNodeCount() > 0)
				.forEach(x->dd1.put(x.getKey(), x.getValue().http()));

			// Reversed, so the newest entry is shown first.
			model.put("memH", String.join(",", LamUtils.reverse(hisMem10h)));
			model.put("memD", String.join(",", LamUtils.reverse(hisMem10d)));

			model.put("vcount", MQNode.kvVths.size());
			final Map<String, String> dd2 = new TreeMap<>();
			MQNode.kvVths.entrySet().stream().forEach(x->dd2.put(x.getKey(), x.getValue().getState().toString()));
			model.put("dd2", dd2);

			final Map<String, String> dd3 = new TreeMap<>();
			// Each thread maps to its top stack frame, or to an empty string when its stack is
			// empty. Threads that share a name keep a single entry.
			threads.entrySet().stream().forEach(x->dd3.put(x.getKey().getName(), x.getValue().length>0 ? x.getValue()[0].toString() : ""));
			model.put("thcount", threads.size());
			model.put("dd3", dd3);

			final Configuration cfg = (Configuration) getServletContext().getAttribute("freemarkerConfig");
			final Template template = cfg.getTemplate("index.ftl");

		    resp.setContentType("text/html; charset=UTF-8");
		    try(Writer out = resp.getWriter()) {
		        template.process(model, out);
		    }catch(TemplateException e) {
		        // Template errors surface as an unchecked exception here, while NodeList wraps
		        // them in ServletException.
		        throw new RuntimeException(e);
		    }
		}
	}

	private long getTotalMsgCount() {
	    return msgCountTotal;
    }
}
