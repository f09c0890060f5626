/*
 * Runs the message-queue server end to end. A @BeforeAll step starts one server in this JVM on a
 * random port, with its HTTP monitor on port + 10000, and each test attaches real clients over
 * loopback through connect, whose Rec listener records every callback as text or a queued message.
 * Tests wait on those records or on monitor pages with 10-second limits instead of fixed sleeps.
 * Clients go into one list in creation order, which is how client(i) finds them and how @AfterEach
 * closes them; the server stays up for the whole class. Some tests skip MQClient and speak the
 * length-prefixed frames over raw sockets or run MQServer in a child JVM.
 */
package kr.tordetor.fmqserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

import kr.tordetor.concurrent.ThreadUtils;
import kr.tordetor.fmq.MQClient;
import kr.tordetor.fmq.MQConfig;
import kr.tordetor.fmq.MQConfig.RcvMode;
import kr.tordetor.fmq.MQListener;
import kr.tordetor.fmq.MQMessage;
import kr.tordetor.fmq.MsgKind;
import kr.tordetor.utils.AssertException;

/**
 * One server in this JVM, started as MQServer.main starts it, and real MQClients on loopback.
 */
class FmqTest {
	/**
	 * Server port picked once in server() and shared by every test; its monitor listens on port +
	 * 10000.
	 */
	static int port;
	/**
	 * Holds clients in the order they were created in the test, so client(i) is the i-th connect
	 * or hand-built client, counting from 0.
	 */
	final List<MQClient> clients = new CopyOnWriteArrayList<>();

	/** A port whose monitor port (+10000) is free too. */
	static int freePorts() {
		while (true) {
			int p = ThreadLocalRandom.current().nextInt(20000, 50000);
			// Both test sockets are closed by try-with-resources before p is returned, so the
			// server can bind it afterwards; any bind failure just tries a new number.
			try (ServerSocket a = new ServerSocket(p); ServerSocket b = new ServerSocket(p + 10000)) {
				return p;
			} catch (IOException e) {
				// taken, try another
			}
		}
	}

	/**
	 * Hands the port and forward setting over as system properties set before MQAcceptor.init; the
	 * forward property is cleared right after, so a later startServer or reader does not see it,
	 * while the port property stays set.
	 */
	static void startServer(int p, String forward) {
		// as MQServer.main does first
		if (ThreadUtils.getPool() == null) ThreadUtils.initPool(5);
		System.setProperty(Utils.FMQ_PORT, String.valueOf(p));
		System.setProperty(Utils.FMQ_FORWARD, forward);
		new MQAcceptor().init();
		System.clearProperty(Utils.FMQ_FORWARD);
	}

	@BeforeAll
	static void server() throws Exception {
		port = freePorts();
		startServer(port, "");
		// The monitor answering on its root page is taken as the sign that the server is up; a
		// refused connection throws an IOException, which waitFor counts as not yet.
		waitFor(() -> get(port + 10000, "/") != null);
	}

	@AfterEach
	void closeClients() {
		// Closes every client from this test; the list itself is not emptied.
		clients.forEach(MQClient::close);
	}

	interface Cond {
		boolean ok() throws Exception;
	}

	/**
	 * Tries the condition up to 100 times, 100 ms apart, so about 10 s; an exception from the
	 * condition counts as false, and running out of tries fails the test.
	 */
	static void waitFor(Cond c) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				if (c.ok()) return;
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(100);
		}
		fail("condition not met in 10 s");
	}

	/** Records every listener event as text, and the received messages. */
	static class Rec implements MQListener {
		final List<String> ev = new CopyOnWriteArrayList<>();
		final BlockingQueue<MQMessage> recd = new LinkedBlockingQueue<>();
		/**
		 * When set, every request this node receives is answered through that client with the
		 * value prefixed by "re:", so a "ping" request gets "re:ping"; connect sets it to the
		 * node's own client, so every connected node echoes requests.
		 */
		MQClient replier;

		public void onMQRecd(MQMessage m) {
			recd.add(m);
			if (replier != null && m.isRequest()) {
				MQMessage rep = new MQMessage();
				rep.setValue("re:" + m.getValue());
				replier.reply(m, rep);
			}
		}
		public void onMQSent(MQMessage m) { ev.add("sent"); }
		public void onMQSendFail(MQMessage m) { ev.add("sendfail"); }
		public void onMQTimeout(MQMessage m) { ev.add("timeout"); }
		/**
		 * Text is "comm NAME CONNECTED ID", so tests can wait on a prefix such as "comm L true"
		 * and check the id separately.
		 */
		public void onMQCommChgd(String name, String id, boolean contd) { ev.add("comm " + name + " " + contd + " " + id); }
		public void onMQActiveChgd(boolean active) { ev.add("active " + active); }
		public void onMQContd(MQConfig c) { ev.add("contd"); }
		public void onMQDiscontd(MQConfig c) { ev.add("discontd"); }

		/** Takes the oldest event that starts with prefix, waiting up to 10 s. */
		String await(String prefix) throws InterruptedException {
			// 500 rounds of 20 ms give the 10-second limit; the list keeps arrival order, so the
			// first match is the oldest.
			for (int i = 0; i < 500; i++) {
				for (String s : ev) {
					// Removing the match means a second await for the same prefix needs a second
					// event.
					if (s.startsWith(prefix) && ev.remove(s)) return s;
				}
				Thread.sleep(20);
			}
			// fail always throws; the return only satisfies the compiler.
			return fail("no event " + prefix + " in " + ev);
		}

		MQMessage next() throws InterruptedException {
			MQMessage m = recd.poll(10, TimeUnit.SECONDS);
			assertNotNull(m, "nothing received");
			return m;
		}
	}

	Rec connect(String name, RcvMode mode, String address) {
		return connect(name, mode, address, port);
	}

	/**
	 * Builds and starts a client with the given name, mode, address and port, all with to-name
	 * "T", and returns without waiting for the link to come up.
	 */
	Rec connect(String name, RcvMode mode, String address, int port) {
		Rec rec = new Rec();
		MQClient c = new MQClient();
		c.getConfig().setMyName(name);
		c.getConfig().setRcvMode(mode);
		c.getConfig().setIpAddress(address);
		c.getConfig().setPort(port);
		c.getConfig().setToName("T");
		c.setMQListener(rec);
		// Makes this node echo requests it receives (see Rec.replier).
		rec.replier = c;
		c.init(false);
		clients.add(c);
		return rec;
	}

	/**
	 * Waits until this node's own listener reports a connected node of its name, used as the sign
	 * that it has joined; tests connect Monitor nodes with the three-argument form, which skips
	 * this wait.
	 */
	Rec connect(String name, RcvMode mode) throws InterruptedException {
		Rec rec = connect(name, mode, "127.0.0.1");
		rec.await("comm " + name + " true");
		return rec;
	}

	MQClient client(int i) {
		return clients.get(i);
	}

	static MQMessage text(String to, String v) {
		MQMessage m = new MQMessage();
		m.setToName(to);
		m.setValue(v);
		return m;
	}

	static String get(int p, String path) throws Exception {
		return get("127.0.0.1", p, path);
	}

	/**
	 * A status other than 200 fails through the assertion; a refused connection throws IOException
	 * to the caller.
	 */
	static String get(String host, int p, String path) throws Exception {
		HttpResponse<String> r = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://" + host + ":" + p + path)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
		return r.body();
	}

	@Test
	void mainStartsServerThatAnswersVersionOverHttp() throws Exception {
		int p = freePorts();
		// Runs MQServer in a child JVM with this JVM's java command and classpath, passing the
		// port as a system property.
		Process proc = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"-cp", System.getProperty("java.class.path"), "-Dfmqserver.port=" + p, MQServer.class.getName())
				.redirectErrorStream(true).start();
		try {
			StringBuilder out = new StringBuilder();
			var in = proc.inputReader();
			// The accumulated output is checked before each read, so the loop stops right after
			// the start line instead of waiting for end of stream, which a running server does not
			// send.
			for (String line; !out.toString().contains("Started port:" + p) && (line = in.readLine()) != null;) out.append(line).append('\n');
			assertTrue(out.toString().contains(MQServer.VERSION), out.toString());
			assertEquals("FMQ server:" + MQServer.VERSION + ", Monitor port:" + (p + 10000), get(p, "/"));
		} finally {
			// The child JVM is killed whether or not the checks pass.
			proc.destroyForcibly();
		}
	}

	@Test
	void learningMakesNewestActiveAndTellsEveryone() throws Exception {
		Rec other = connect("O", RcvMode.Default);
		Rec a1 = connect("L", RcvMode.Default);
		// The first node of name L becomes active on joining.
		assertEquals("active true", a1.await("active"));
		Rec a2 = connect("L", RcvMode.Default);
		assertEquals("active true", a2.await("active"));
		// When a second L joins, the newer one becomes active and the earlier one is told it is no
		// longer active.
		assertEquals("active false", a1.await("active"));
		// the client id is the node's remote address
		String comm = other.await("comm L true");
		assertTrue(comm.matches("comm L true /127\\.0\\.0\\.1:\\d+"), comm);
		// Queue nodes of two names both hear it, each with its own copy of the frame
		Rec qa = connect("QA", RcvMode.Queue), qb = connect("QB", RcvMode.Queue);
		connect("QC", RcvMode.Default);
		qa.await("comm QC true");
		qb.await("comm QC true");
	}

	@Test
	void dataRoutesByReceiveMode() throws Exception {
		// Creation order gives d1..b2 indices 0 to 5, m index 6 and s index 7, so client(7) below
		// is the sender S.
		Rec d1 = connect("R", RcvMode.Default), d2 = connect("R", RcvMode.Default);
		Rec q1 = connect("R", RcvMode.Queue), q2 = connect("R", RcvMode.Queue);
		Rec b1 = connect("R", RcvMode.Balance), b2 = connect("R", RcvMode.Balance);
		Rec m = connect("R", RcvMode.Monitor, "127.0.0.1");
		Rec s = connect("S", RcvMode.Default);
		for (int i = 0; i < 4; i++) client(7).send(text("R", "m" + i));
		// Both Default nodes and the Monitor get all four messages in order; of the two Queue
		// nodes only q2, the newer one, receives.
		for (Rec r : List.of(d1, d2, q2, m)) for (int i = 0; i < 4; i++) assertEquals("m" + i, r.next().getValue());
		// in turn: one Balance node gets m0 and m2, the other m1 and m3
		List<String> got1 = List.of(b1.next().getValue(), b1.next().getValue());
		List<String> got2 = List.of(b2.next().getValue(), b2.next().getValue());
		// Which Balance node goes first is not fixed, so the expected list is chosen by where m0
		// landed.
		assertEquals(got1.get(0).equals("m0") ? List.of("m0", "m2", "m1", "m3") : List.of("m1", "m3", "m0", "m2"),
				List.of(got1.get(0), got1.get(1), got2.get(0), got2.get(1)));
		// Gives any misrouted message time to arrive before the empty checks.
		Thread.sleep(200);
		assertTrue(q1.recd.isEmpty());
		assertTrue(s.recd.isEmpty());
	}

	@Test
	void fieldsTextAndObjectsArriveWhole() throws Exception {
		Rec t = connect("F", RcvMode.Default);
		connect("G", RcvMode.Default);
		// Client 1 is G, the sender; its auto-compress minimum of 100 is far below the
		// 5000-character field sent next.
		client(1).getConfig().setAutoCompressMinSize(100);
		MQMessage big = new MQMessage();
		big.setToName("F");
		big.addField("lot", "L1");
		big.addField("blob", "x".repeat(5000));
		client(1).send(big);
		MQMessage obj = new MQMessage();
		obj.setToName("F");
		obj.serialize(new java.util.Date(7));
		client(1).send(obj);
		// Text that looks like JSON must arrive as a plain value, with no fields parsed out of it.
		client(1).send(text("F", "{\"not\":\"fields\"}"));
		MQMessage got = t.next();
		assertEquals("L1", got.getFieldV("lot"));
		assertEquals(5000, got.getFieldV("blob").length());
		assertEquals(new java.util.Date(7), t.next().deserialize());
		MQMessage txt = t.next();
		assertEquals("{\"not\":\"fields\"}", txt.getValue());
		assertTrue(txt.getFields().isEmpty());
	}

	@Test
	void requestGetsReplyOrTimesOut() throws Exception {
		connect("Q", RcvMode.Default);
		Rec asker = connect("A", RcvMode.Default);
		// Client 1 is A; Q (client 0) answers through its Rec replier, so the reply value is
		// "re:ping".
		MQMessage rep = client(1).request(text("Q", "ping"), 5000);
		assertFalse(rep.isTimeout());
		assertEquals("re:ping", rep.getValue());
		// No node is named NOBODY, so after 300 ms request returns a message marked as a timeout
		// and the listener gets a timeout event.
		MQMessage none = client(1).request(text("NOBODY", "x"), 300);
		assertTrue(none.isTimeout());
		asker.await("timeout");
		// REMOVE_REQ took the request off the server
		waitFor(() -> get(port + 10000, "/").contains("<th>Current req. count</th><td>0</td>"));
	}

	@Test
	void clientTriesItsAddressesAnnouncesAndReconnects() throws Exception {
		// A plain server socket plays the server so the client's raw frames can be read byte by
		// byte.
		try (ServerSocket fake = new ServerSocket(0)) {
			Rec r = new Rec();
			MQClient c = new MQClient();
			c.getConfig().setMyName("RC");
			c.getConfig().setRcvMode(RcvMode.Balance);
			// Two addresses separated by ';'.
			c.getConfig().setIpAddress("127.0.0.1;localhost");
			c.getConfig().setPort(fake.getLocalPort());
			c.getConfig().setHeartbeat(2);
			c.setMQListener(r);
			c.init();
			clients.add(c);
			for (int round = 0; round < 2; round++) {
				try (Socket s = fake.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// Each frame starts with a 4-byte length; a frame with no body is just the
					// 392-byte header.
					assertEquals(392, in.readInt());
					byte[] h = in.readNBytes(392);
					assertEquals(MsgKind.LEARNING.toByte(), h[0]);
					assertEquals(RcvMode.Balance.toByte(), h[1]);
					// The name sits from byte 8 in a 128-byte field; trim strips the zero padding,
					// since trim removes every char up to U+0020.
					assertEquals("RC", new String(h, 8, 128).trim());
					r.await("contd");
					assertEquals(392, in.readInt());
					// After the link is up the client also sends a header-only heartbeat frame.
					assertEquals(MsgKind.HEART_BEAT.toByte(), in.readNBytes(392)[0]);
				}
				// Closing the accepted socket makes the client report the loss, and the second
				// round shows it connecting again.
				r.await("discontd");
			}
		}
	}

	@Test
	void monitorRefusesRequestAndReply() throws Exception {
		connect("M", RcvMode.Monitor, "127.0.0.1");
		waitFor(() -> client(0).isConnected());
		// Monitor nodes may neither send requests nor reply; both calls throw AssertException.
		assertThrows(AssertException.class, () -> client(0).request(text("X", "x"), 100));
		assertThrows(AssertException.class, () -> client(0).reply("id", new MQMessage()));
	}

	@Test
	void sendWhileDisconnectedFails() throws Exception {
		Rec r = new Rec();
		MQClient c = new MQClient();
		c.getConfig().setMyName("D");
		// freePorts only checks that the port can be bound and then releases it, so nothing
		// accepts this client.
		c.getConfig().setPort(freePorts());
		c.setMQListener(r);
		c.init();
		clients.add(c);
		// A send with no link ends in a sendfail event instead of an exception.
		c.send(text("X", "x"));
		r.await("sendfail");
	}

	@Test
	void failoverMakesRemainingNodeActive() throws Exception {
		Rec w = connect("W", RcvMode.Default);
		// W is client 0, f1 is client 1, and the second H node below is client 2.
		Rec f1 = connect("H", RcvMode.Queue);
		f1.await("active true");
		connect("H", RcvMode.Queue);
		assertEquals("active false", f1.await("active"));
		// Closing the newer, active H node hands the active role back to f1, and W hears that an H
		// node left.
		client(2).close();
		assertEquals("active true", f1.await("active"));
		w.await("comm H false");
	}


	/**
	 * Writes one frame as the server reads it: a 4-byte length of 392 plus bodyLen, a 392-byte
	 * header with kind at byte 0, receive mode at byte 1 and the name from byte 8, then bodyLen
	 * zero bytes. The name is encoded with the platform default charset; one longer than 384 bytes
	 * makes arraycopy throw.
	 */
	static void frame(DataOutputStream out, MsgKind kind, RcvMode mode, String from, int bodyLen) throws IOException {
		byte[] h = new byte[392];
		h[0] = kind.toByte();
		h[1] = mode.toByte();
		byte[] f = from.getBytes();
		System.arraycopy(f, 0, h, 8, f.length);
		out.writeInt(392 + bodyLen);
		out.write(h);
		out.write(new byte[bodyLen]);
		out.flush();
	}

	@Test
	void heartbeatIsAnsweredAndBadLengthCloses() throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			// A LEARNING frame first registers this socket as a Monitor node named HB.
			frame(out, MsgKind.LEARNING, RcvMode.Monitor, "HB", 0);
			frame(out, MsgKind.HEART_BEAT, RcvMode.Default, "HB", 3);
			// The reply's length is 392 + 3, so the 3-byte body of the heartbeat comes back with
			// the HEART_BEAT_REP.
			assertEquals(395, in.readInt());
			byte[] rep = in.readNBytes(395);
			assertEquals(MsgKind.HEART_BEAT_REP.toByte(), rep[0]);
			// A declared length of 10 cannot hold the 392-byte header, and the server answers by
			// closing the connection, so read returns -1.
			out.writeInt(10);
			out.flush();
			assertEquals(-1, in.read());
		}
	}

	@Test
	void monitorPagesShowNames() throws Exception {
		connect("PAGE", RcvMode.Balance);
		String index = get(port + 10000, "/");
		// The index links to a node list page for each connected name.
		assertTrue(index.contains("/nodelist?name=PAGE"), index);
		String list = get(port + 10000, "/nodelist?name=PAGE");
		assertTrue(list.contains("<title>PAGE</title>") && list.contains("/127.0.0.1:"), list);
	}

	@Test
	void scheduledJobsFillMemoryHistory() throws Exception {
		// Looks up the server's Quartz scheduler by name and fires the three jobs now instead of
		// waiting for their schedules.
		Scheduler s = SchedulerRepository.getInstance().lookup("TordetorScheduler");
		for (String job : List.of("job5m", "job1h", "job1d")) s.triggerJob(JobKey.jobKey(job));
		// Passes once the index shows both a 10-hour and a 10-day history line with numbers filled
		// in.
		waitFor(() -> get(port + 10000, "/").matches("(?s).*10 hours: [0-9.]+/\\d+</p>\\s*<p>10 days: \\d+/\\d+</p>.*"));
	}
}
