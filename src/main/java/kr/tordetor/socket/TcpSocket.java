/*
 * Manages one TCP client connection with blocking reads and writes. tryConnect opens the socket
 * with a 10-second timeout, and defSckOpt keeps it and its data streams in fields. read,
 * readBeInt, readTo and send work on those streams only while isConnected holds, and throw
 * IOException otherwise. Preconditions are checked with Spring's Assert, which throws
 * IllegalArgumentException, and close shuts the socket down quietly through TcpUtils.
 */
package kr.tordetor.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import kr.tordetor.utils.MemoryBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class TcpSocket {

	/**
	 * Not final: tryConnect replaces it with a logger named after the given id.
	 */
	Logger logger = LoggerFactory.getLogger(TcpSocket.class);

	private static final int SEC_1 = 1000;

	private static final int SECOND_10 = 10000;

	private DataInputStream dis;

	private DataOutputStream dos;

	private String ipAddress = "127.0.0.1";

	private int port = 0;

	Socket socket;

	public String getSckRemote() {
		return null == getSocket() ? "" : getSocket().getRemoteSocketAddress().toString();
	}

	public String getSckLocal() {
		return null == getSocket() ? "" : getSocket().getLocalSocketAddress().toString();
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	private SocketAddress ipClient() {
		return new InetSocketAddress(getIpAddress(), getPort());
	}

	public boolean isConnected() {
		if (null == getSocket())
			return false;

		return getSocket().isConnected() && !getSocket().isClosed() && !getSocket().isInputShutdown()
				&& !getSocket().isOutputShutdown();
	}

	public Socket tryConnect(String id) {

		// This instance logs under the id from now on.
		logger = LoggerFactory.getLogger(id);

		assertNotContd();

		try {
			Socket sck = new Socket();

			logger.info(String.format("TCP CONNECTING %s", ipClient()));

			// The connect timeout is SECOND_10, 10000 ms; if it expires, SocketTimeoutException,
			// an IOException, is thrown.
			sck.connect(ipClient(), SECOND_10);
			defSckOpt(sck);

			logger.info(String.format("TCP CONNECTED %s>%s", getSckRemote(), getSckLocal()));
		} catch (IOException e) {
			logger.info(String.format("TCP %s CONNECT ERROR %s", ipClient(), e.getMessage()));
		} catch (Exception e) {
			logger.error(e.toString());
		}

		// Returns the socket defSckOpt stored on success; on failure, whatever the field held
		// before, which is null if never connected.
		return getSocket();
	}

	public Socket getSocket() {
		return socket;
	}

	public void defSckOpt(Socket sck) throws IOException {
		// Assigned before the null check, so passing null clears the connection.
		socket = sck;

		if (null == sck)
			return;

		sck.setTcpNoDelay(true);

		dis = new DataInputStream(sck.getInputStream());
		dos = new DataOutputStream(sck.getOutputStream());
	}

	/**
	 * read one byte.
	 * 
	 * @return
	 * @throws IOException
	 *             when disconnected
	 */
	public byte read() throws IOException {
		assertContd();
		return dis.readByte();
	}

	public int readBeInt() throws IOException {
		assertContd();
		return dis.readInt();
	}

	/**
	 * read size bytes
	 * 
	 * @param size
	 * @return
	 * @throws IOException
	 */
	public byte[] read(int size) throws IOException {
		assertContd();

		byte[] bs = new byte[size];
		dis.readFully(bs);

		return bs;
	}

	public byte[] readTo(byte etx) throws IOException {
		assertContd();

		MemoryBuffer mb = new MemoryBuffer();

		byte b;
		do {
			// Reads straight from the stream: the connection is checked once before the loop, not
			// for each byte.
			b = dis.readByte();
			mb.append(new byte[] { b });

		} while (b != etx);

		// The terminator is kept as the last byte: 0x10 0x20 0x03 with etx = 0x03 returns all
		// three, and EOFException is thrown if the stream ends first.
		return mb.toBytes();
	}

	public boolean send(byte[] bs) throws IOException {
		assertContd();

		dos.write(bs);
		dos.flush();

		return true;
	}

	private void assertContd() throws IOException {
		if (isConnected())
			return;

		String s = String.format("Not connected (%s/%d)", getIpAddress(), getPort());
		throw new IOException(s);
	}

	private void assertNotContd() {
		// Spring's Assert.isTrue throws IllegalArgumentException with this message, so connecting
		// twice or with port 0 fails before any socket is created.
		Assert.isTrue(!isConnected(), String.format("Already connected (%s/%d)", getIpAddress(), getPort()));
		Assert.isTrue(0 != getPort(), "Tcp port is 0");
	}

	public void close() {
		try {
			// Shutdown and close errors are swallowed in TcpUtils; the field keeps the closed
			// socket, so isConnected reports false afterwards.
			TcpUtils.quietClose(getSocket());
		} catch (Exception e) {
			// ignore
		}
	}

	public void setTimeout(int millis) {
		TcpUtils.quietSetTimeout(getSocket(), millis);
	}

}
