/*
 * Tests the HSMS manager with two instances on loopback. Before each test an EQ manager listens
 * passively on a freshly found port and answers S1F3 itself; tests that need a link call
 * connectHost, which starts the active HOST manager and waits until both sides report connected.
 * Both load the same message library and use T3 and T5 of 1. Listener callbacks go into queues
 * that tests poll with 10-second limits, and raw sockets check framing, round trips and the cases
 * where the link is dropped.
 */
package kr.tordetor.hsms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kr.tordetor.hsms.format.SFItem;
import kr.tordetor.hsms.format.SFItem.Format;
import kr.tordetor.hsms.format.SFMessage;

/**
 * Two managers on loopback: EQ passive, HOST active, both with the example's library.
 */
class HsmsTest {
	/**
	 * Message library read by both managers; names such as AreYouThere, StatusData and
	 * RemoteCommand come from it.
	 */
	static final String SFM = "examples/hsms-demo.sfm";
	int port;
	HsmsManager eq, host;
	Rec eqRec = new Rec(), hostRec = new Rec();

	static class Rec implements HsmsListener {
		final BlockingQueue<String> ev = new LinkedBlockingQueue<>();
		final BlockingQueue<SFMessage> recd = new LinkedBlockingQueue<>(), unk = new LinkedBlockingQueue<>(),
				t3 = new LinkedBlockingQueue<>();
		/**
		 * When set, every S1F3 received is answered with the library's StatusData, TEMP set to
		 * 20.5, and the request's system byte, which is how HSMS pairs a reply with its primary.
		 */
		HsmsManager replyS1F3;

		public void onHsmsContd(HsmsConfig c) { ev.add("contd"); }
		public void onHsmsDiscontd(HsmsConfig c) { ev.add("discontd"); }
		public void onHsmsTimeout3(SFMessage m) { t3.add(m); }
		public void onHsmsSent(SFMessage m) { }
		public void onHsmsLog(HsmsConfig c, String log) { ev.add(log); }
		public void onHsmsRecdUnk(SFMessage m) { unk.add(m); }
		public void onHsmsRecd(SFMessage m) {
			recd.add(m);
			if (replyS1F3 != null && m.getSxFx().equals("S1F3")) {
				SFMessage rep = replyS1F3.getMessage("StatusData");
				rep.getItem("TEMP").setValue("20.5");
				rep.setSystembyte(m.getSystembyte());
				replyS1F3.send(rep);
			}
		}

		/**
		 * Consumes events until one equals e, dropping every event before it, so awaits must be
		 * called in the order events happen; the remaining time shrinks each round, and once it
		 * reaches zero poll returns null and the test fails.
		 */
		void await(String e) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			for (String s; (s = ev.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) if (s.equals(e)) return;
			fail("no " + e);
		}

		static SFMessage take(BlockingQueue<SFMessage> q) throws InterruptedException {
			SFMessage m = q.poll(10, TimeUnit.SECONDS);
			assertNotNull(m);
			return m;
		}
	}

	/**
	 * Builds, configures and connects one manager; active true makes it open the connection, false
	 * makes it listen.
	 */
	static HsmsManager manager(String id, int port, Rec rec, boolean active, int linktest) {
		HsmsManager m = new HsmsManager();
		m.getConfig().setID(id);
		m.getConfig().setPort(port);
		m.getConfig().setT3(1);
		m.getConfig().setT5(1);
		m.getConfig().setLinktest(linktest);
		m.readMsgLibrary(SFM);
		m.setHsmsListener(rec);
		m.connect(active);
		return m;
	}

	@BeforeEach
	void link() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			// The socket is closed before EQ binds the port, so the number is only borrowed.
			port = ss.getLocalPort();
		}
		eq = manager("EQ", port, eqRec, false, 30);
		eqRec.replyS1F3 = eq;
	}

	void connectHost() throws InterruptedException {
		connectHost(30);
	}

	void connectHost(int linktest) throws InterruptedException {
		host = manager("HOST", port, hostRec, true, linktest);
		// Waits for the host first and then for EQ; log events seen meanwhile are dropped by
		// await.
		hostRec.await("contd");
		eqRec.await("contd");
	}

	@AfterEach
	void unlink() {
		// host stays null in tests that never call connectHost.
		if (host != null) host.disconnect();
		eq.disconnect();
	}

	@Test
	void linktestThenReconnect() throws Exception {
		// A linktest value of 1 makes the host start a link test soon after connecting.
		connectHost(1);
		// The log text must match exactly, including the system byte the host puts on its link
		// test.
		eqRec.await("[RECV] linktest.req SB:1073741826");
		hostRec.await("[RECV] linktest.rsp SB:1073741826");
		// let the reader go back to its blocking read, where the close is seen
		Thread.sleep(300);
		host.reconnect();
		hostRec.await("discontd");
		eqRec.await("discontd");
		hostRec.await("contd");
		eqRec.await("contd");
	}

	@Test
	void libraryMessageGetsAutoReply() throws Exception {
		connectHost();
		// EQ's listener answers only S1F3, so the S1F2 that follows comes from the reply the
		// library defines for AreYouThere.
		host.send(host.getMessage("AreYouThere"));
		assertEquals("AreYouThere", Rec.take(eqRec.recd).getName());
		SFMessage rep = Rec.take(hostRec.recd);
		assertEquals("S1F2", rep.getSxFx());
		assertEquals("OnLineData", rep.getName());
		assertEquals("DEMO-EQ", rep.getItem("MDLN").getValue());
	}

	@Test
	void reqReplyReturnsSecondaryWithCorrelation() throws Exception {
		connectHost();
		SFMessage req = host.getMessage("StatusRequest");
		req.setCorrelation("c-1");
		// reqReply blocks until the secondary arrives and carries the request's correlation onto
		// it.
		SFMessage rep = host.reqReply(req, 5000);
		assertEquals("S1F4", rep.getSxFx());
		assertEquals("c-1", rep.getCorrelation());
		assertEquals("20.5", rep.getItem("TEMP").getValue());
		// The paired reply goes to the reqReply caller only, not to onHsmsRecd.
		assertTrue(hostRec.recd.isEmpty());
		// A reqReply of this directly built S1F2 with 100 ms throws a RuntimeException.
		assertThrows(RuntimeException.class, () -> host.reqReply(new SFMessage(1, 2, false), 100));
	}

	@Test
	void unknownStreamFunctionAndWrongDeviceAreFlagged() throws Exception {
		connectHost();
		host.send(new SFMessage(9, 99, false));
		// An SxFx absent from the library is flagged with unknown code 5.
		assertEquals(5, Rec.take(eqRec.unk).getUnkCode());
		SFMessage other = host.getMessage("AreYouThere");
		other.setDeviceId(7);
		host.send(other);
		// A known message sent to device 7 is flagged with code 1.
		assertEquals(1, Rec.take(eqRec.unk).getUnkCode());
		// a known SxFx whose items do not match the definition
		SFMessage odd = new SFMessage(1, 3, false);
		odd.setItem(SFItem.of(Format.A, "", "x"));
		host.send(odd);
		SFMessage got = Rec.take(eqRec.unk);
		assertEquals(7, got.getUnkCode());
		// Code 7 marks a known SxFx whose items differ from its definition; the comparison list
		// holds one entry.
		assertEquals(1, got.getCompList().size());
	}

	@Test
	void unansweredPrimaryEndsInT3() throws Exception {
		connectHost();
		host.send(host.getMessage("RemoteCommand"));
		// This is the host's first primary, so it carries system byte 1, and EQ never answers an
		// S2F41.
		assertEquals(1, Rec.take(eqRec.recd).getSystembyte());
		// the peer's own first primary has the same system byte and is no reply
		eq.send(eq.getMessage("AreYouThere"));
		// Since EQ's AreYouThere is a primary, sharing system byte 1 must not clear the host's
		// wait, so T3 still expires for the S2F41.
		assertEquals("S2F41", Rec.take(hostRec.t3).getSxFx());
		// T3 still works after a disconnect and a new connect
		host.disconnect();
		host.connect(true);
		hostRec.await("contd");
		host.send(host.getMessage("RemoteCommand"));
		assertEquals("S2F41", Rec.take(hostRec.t3).getSxFx());
	}

	@Test
	void everyItemTypeRoundTripsByteForByte() {
		// Covers every item format, a nested empty list and a 300-byte ASCII item, then checks
		// that encoding, decoding and encoding again give the same bytes.
		SFMessage m = new SFMessage(6, 11, true);
		m.setItem(SFItem.list("ALL", SFItem.of(Format.B, "b", "0x01 0xFF"), SFItem.of(Format.BOOLEAN, "o", "true false"),
				SFItem.of(Format.A, "a", "LOT 1"), SFItem.of(Format.I1, "i1", "-1"), SFItem.of(Format.I2, "i2", "-300"),
				SFItem.of(Format.I4, "i4", "-70000 5"), SFItem.of(Format.I8, "i8", "-5000000000"),
				SFItem.of(Format.U1, "u1", "255"), SFItem.of(Format.U2, "u2", "65535"), SFItem.of(Format.U4, "u4", "4294967295"),
				SFItem.of(Format.U8, "u8", "18446744073709551615 0x50"), SFItem.of(Format.F4, "f4", "1.5"),
				SFItem.of(Format.F8, "f8", "-2.25"), SFItem.list("empty"), SFItem.of(Format.A, "long", "x".repeat(300))));
		m.setDeviceId(3);
		m.setSystembyte(0xFFFFFFF0L);
		m.encode();
		byte[] all = m.makeHsmsBytesAll();
		// The first 4 bytes give the length of everything after them.
		assertEquals(all.length - 4, java.nio.ByteBuffer.wrap(all).getInt());
		SFMessage r = new SFMessage();
		// allocateHsms is given the bytes after the length prefix, as a reader would get them.
		r.allocateHsms(java.util.Arrays.copyOfRange(all, 4, all.length));
		r.decoding();
		r.encode();
		assertArrayEquals(all, r.makeHsmsBytesAll());
		assertTrue(m.isWellKnown(r));
		// Decoded items carry no names; copyNames takes them from m so getItem can find them by
		// name.
		m.copyNames(r);
		assertEquals("0x01 0xFF", r.getItem("b").getValue());
		assertEquals("true false", r.getItem("o").getValue());
		assertEquals("-70000 5", r.getItem("i4").getValue());
		// The hex value 0x50 reads back in decimal as 80.
		assertEquals("18446744073709551615 80", r.getItem("u8").getValue());
		assertEquals("4294967295", r.getItem("u4").getValue());
		assertEquals(3, r.getDeviceId());
		// A system byte above 2^31 survives as an unsigned value held in a long.
		assertEquals(0xFFFFFFF0L, r.getSystembyte());
		assertTrue(r.isWbit());
		// 300 bytes need two length bytes: format A (020 << 2) | 2
		assertEquals(0x42, all[all.length - 303]);
	}

	/** A raw peer that is selected, then sends what the manager must drop the link for. */
	void rawPeerDropsLink(byte[] frame) throws Exception {
		Socket s = null;
		for (int i = 0; i < 50 && s == null; i++) {
			try {
				s = new Socket("127.0.0.1", port);
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		try (Socket sck = s) {
			DataOutputStream out = new DataOutputStream(sck.getOutputStream());
			SFMessage sel = new SFMessage();
			// An SFMessage with stype 1 is sent as a select request, which makes EQ report
			// connected.
			sel.setStype(1);
			out.write(sel.makeHsmsBytesAll());
			eqRec.await("contd");
			out.write(frame);
			eqRec.await("discontd");
			sck.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(sck.getInputStream());
			// Skips the 14-byte select response EQ sent, a 4-byte length and a 10-byte header, so
			// the next read can see end of stream.
			in.readNBytes(14);
			assertEquals(-1, in.read());
		}
	}

	@Test
	void badLengthDropsLink() throws Exception {
		// A declared length of 9 is shorter than the 10-byte HSMS header.
		rawPeerDropsLink(new byte[] { 0, 0, 0, 9 });
	}

	@Test
	void separateRequestDropsLink() throws Exception {
		SFMessage sep = new SFMessage();
		// Stype 9 is the HSMS separate request.
		sep.setStype(9);
		rawPeerDropsLink(sep.makeHsmsBytesAll());
	}
}
