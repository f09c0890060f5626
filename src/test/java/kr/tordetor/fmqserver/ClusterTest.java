/*
 * Builds a two-node MQ cluster over a veth pair. The peer is MQServer in a child JVM inside the
 * namespace, forwarding to this host's address. The server started in this JVM forwards to the
 * peer's address. Clients named Y connect to both sides and an X client sends and requests. The
 * test checks that the later Y makes the local one inactive, that messages for Y reach both, that
 * a request is answered, and that the local Y turns active when the peer is killed. It is skipped
 * when the namespace cannot be created.
 */
package kr.tordetor.fmqserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import kr.tordetor.fmq.MQClient;
import kr.tordetor.fmq.MQConfig.RcvMode;
import kr.tordetor.fmq.MQMessage;
import kr.tordetor.fmqserver.FmqTest.Rec;

/**
 * Two servers as a cluster: one in this JVM, its peer in a network namespace of its own (both
 * use the same port), joined by a veth pair. Needs root and iproute2.
 */
class ClusterTest {
	/**
	 * Names include the process id so parallel runs do not collide; the veth names use pid mod
	 * 100000 to stay short.
	 */
	static final String NS = "fmqb" + ProcessHandle.current().pid(), VA = "fa" + ProcessHandle.current().pid() % 100000,
			VB = "fb" + ProcessHandle.current().pid() % 100000, IPA = "10.199.0.1", IPB = "10.199.0.2";
	Process peer;
	final FmqTest f = new FmqTest();

	static boolean sh(String... cmd) throws Exception {
		// True only when the command exits with status 0; its output is discarded.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
	}

	@AfterEach
	void dropPeer() throws Exception {
		f.closeClients();
		// Runs after every test, including one skipped before setup; the results of the cleanup
		// commands are not checked.
		if (peer != null) peer.destroyForcibly().waitFor();
		sh("ip", "netns", "del", NS);
	}

	Rec connectTo(String name, String address, int port) throws Exception {
		Rec r = f.connect(name, RcvMode.Default, address, port);
		r.await("comm " + name + " true");
		return r;
	}

	@Test
	void peersForwardAndTakeOverWhenPeerGoes() throws Exception {
		Assumptions.assumeTrue(sh("ip", "netns", "add", NS), "network namespaces need root and iproute2");
		assertTrue(sh("ip", "link", "add", VA, "type", "veth", "peer", "name", VB)
				&& sh("ip", "link", "set", VB, "netns", NS)
				&& sh("ip", "addr", "add", IPA + "/30", "dev", VA) && sh("ip", "link", "set", VA, "up")
				&& sh("ip", "netns", "exec", NS, "ip", "addr", "add", IPB + "/30", "dev", VB)
				&& sh("ip", "netns", "exec", NS, "ip", "link", "set", VB, "up")
				&& sh("ip", "netns", "exec", NS, "ip", "link", "set", "lo", "up"));
		int p = FmqTest.freePorts();
		// The peer runs the same java command and classpath inside the namespace, with its output
		// in target/cluster-peer.log.
		peer = new ProcessBuilder("ip", "netns", "exec", NS, ProcessHandle.current().info().command().orElse("java"),
				"-cp", System.getProperty("java.class.path"), "-Dfmqserver.port=" + p, "-Dfmqserver.forward=" + IPA,
				MQServer.class.getName()).redirectErrorStream(true).redirectOutput(new File("target/cluster-peer.log")).start();
		// The local server forwards to the peer's address, mirroring the peer's forward to IPA;
		// the wait below then checks each monitor page, on port p + 10000, for the other side.
		FmqTest.startServer(p, IPB);
		// each side's reader shows the other's writer on its monitor page
		FmqTest.waitFor(() -> FmqTest.get(p + 10000, "/").contains("<th>Cluster</th><td>/" + IPB)
				&& FmqTest.get(IPB, p + 10000, "/").contains("<th>Cluster</th><td>/" + IPA));

		Rec local = connectTo("Y", "127.0.0.1", p);
		local.await("active true");
		Rec remote = connectTo("Y", IPB, p);
		// Once the second Y has joined on the peer, the local Y is expected to report active
		// false.
		assertEquals("active false", local.await("active"));
		connectTo("X", "127.0.0.1", p);
		remote.await("comm X true");

		// The third client connected, X, after the two Y clients.
		MQClient xc = f.clients.get(2);
		xc.send(FmqTest.text("Y", "hello"));
		assertEquals("hello", remote.next().getValue());
		assertEquals("hello", local.next().getValue());
		// With the local replier cleared, the re:ping answer is expected to come from elsewhere in
		// the cluster.
		local.replier = null;
		MQMessage rep = xc.request(FmqTest.text("Y", "ping"), 5000);
		assertEquals("re:ping", rep.getValue());

		// Killing the peer process is expected to make the local Y active again.
		peer.destroyForcibly().waitFor();
		assertEquals("active true", local.await("active"));
	}
}
