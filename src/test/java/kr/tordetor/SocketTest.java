/*
 * Drives the socket classes over loopback. A Tcp4 server and a TcpConnector client exchange a
 * length-prefixed frame and a reply ending in a delimiter. A TcpSocket talks to a plain
 * ServerSocket. Two Udp4 instances check that datagrams are read as one byte stream. Ports come
 * from briefly binding port 0.
 */
package kr.tordetor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import kr.tordetor.socket.Tcp4;
import kr.tordetor.socket.TcpConnector;
import kr.tordetor.socket.TcpSocket;
import kr.tordetor.socket.Udp4;

class SocketTest {

	/**
	 * Binds port 0 so the system picks a free port, then releases it for the test to bind again.
	 */
	static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	@Test
	void tcp4FrameAndConnectorLog() throws Exception {
		int port = freePort();
		Tcp4 server = new Tcp4();
		server.setPort(port);
		// tryListen blocks in accept, so it runs on another thread while the client connects.
		Future<Socket> accepted = Executors.newSingleThreadExecutor().submit(server::tryListen);
		List<String> logs = new CopyOnWriteArrayList<>();
		TcpConnector client = new TcpConnector();
		client.setIpAddress("127.0.0.1");
		client.setPort(port);
		// Retries up to 50 times, 100 ms apart, since the listener may not be bound yet.
		for (int i = 0; i < 50 && !client.isConnected(); i++) {
			client.tryConnect(logs::add);
			if (!client.isConnected()) Thread.sleep(100);
		}
		assertNotNull(accepted.get());
		assertTrue(logs.stream().anyMatch(s -> s.startsWith("TCP CONNECTED")), logs.toString());
		// Sends 00 00 00 03 then 01 02 03, so the server reads the length first, then exactly 3
		// bytes.
		client.write(3, new byte[] { 1, 2, 3 });
		assertEquals(3, server.readBeInt());
		assertArrayEquals(new byte[] { 1, 2, 3 }, server.read(3));
		server.write(new byte[] { 'a', 'b', 0x03 });
		assertArrayEquals(new byte[] { 'a', 'b', 0x03 }, client.readUntil((byte) 0x03));
		client.close();
		server.close();
		assertThrows(IOException.class, () -> client.write(new byte[] { 1 }));
	}

	@Test
	void tcpSocketSendAndReadTo() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			TcpSocket ts = new TcpSocket();
			ts.setIpAddress("127.0.0.1");
			ts.setPort(ss.getLocalPort());
			ts.tryConnect("test");
			try (Socket peer = ss.accept()) {
				ts.send(new byte[] { 9, 8 });
				assertEquals(9, peer.getInputStream().read());
				peer.getOutputStream().write(new byte[] { 5, 6, 7 });
				assertArrayEquals(new byte[] { 5, 6, 7 }, ts.readTo((byte) 7));
			}
			// A TcpSocket that is already connected is expected to refuse a second connect.
			assertThrows(IllegalArgumentException.class, () -> ts.tryConnect("again"));
			ts.close();
		}
	}

	@Test
	void udp4ReadsDatagramsAsOneStream() throws Exception {
		int port;
		try (java.net.DatagramSocket ds = new java.net.DatagramSocket(0)) {
			port = ds.getLocalPort();
		}
		Udp4 rd = new Udp4();
		rd.openServer(port, 1);
		Udp4 wr = new Udp4();
		wr.openClient("127.0.0.1", port);
		// Two 3-byte datagrams make the stream 0 0 1 2 7 8; readBeInt takes 0 0 1 2 across the
		// packet boundary, giving 0x102, and leaves 7, 8.
		wr.send(new byte[] { 0, 0, 1 });
		wr.send(new byte[] { 2, 7, 8 });
		assertEquals(0x102, rd.readBeInt());
		assertArrayEquals(new byte[] { 7, 8 }, rd.read(2));
		// The buffer is empty and the timeout is 1 second, so reading one more byte times out.
		assertThrows(SocketTimeoutException.class, () -> rd.read(1));
	}
}
