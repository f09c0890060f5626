/*
 * Acts as a client, or as a one-shot server, for a single TCP connection, with blocking big-endian
 * reads and writes. A connection is made by tryConnect, or by tryConnect or tryListen with a
 * TcpLogListener. Each of these goes through defSckOpt, which stores the socket in the field and
 * wraps its streams. Every later read or write first checks isConnected and throws IOException if
 * it fails. The connect methods require that no connection is open and that the port is non-zero,
 * and close releases both the listening and the connected socket.
 */
package kr.tordetor.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

import kr.tordetor.Ftil;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.MemoryBuffer;

public class TcpConnector
{

	private static Logger logger = Logger.getLogger();

	/**
	 * Default connect timeout in milliseconds, used by tryConnect() and
	 * tryConnect(TcpLogListener).
	 */
	private static final int CONNECTING_TIME = 10000; // 10 SEC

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

		// Counts as connected only while the socket is open and neither direction has been shut
		// down, so a half-closed socket fails every later read and write.
		return getSocket().isConnected() && !getSocket().isClosed() && !getSocket().isInputShutdown()
				&& !getSocket().isOutputShutdown();
	}

	/**
	 * tryConnect.
	 * 
	 * @return socket(IOException -> null)
	 */
	public Socket tryConnect() {
		return tryConnect(CONNECTING_TIME);
	}

	/**
	 * tryConnect
	 * 
	 * @return socket(IOException -> null)
	 */
	public Socket tryConnect(int ms) {
		assertNotContd();

		try {
			Socket sck = new Socket();

			logger.i("TCP %s CONNECTING", ipClient());

			// A timeout of 0 waits indefinitely; a positive value throws SocketTimeoutException,
			// an IOException, when it runs out.
			sck.connect(ipClient(), ms);
			defSckOpt(sck);

			logger.i("TCP %s CONNECTED", getSckLocal());
			return sck;
		} catch (IOException e) {
			logger.i("TCP %s CONNECT ERROR %s", ipClient(), e.getMessage());
			// A failed attempt calls LockUtils.quietWait(1000) before falling through to return
			// the stored socket.
			LockUtils.quietWait(1000);
		} catch (Exception e) {
			logger.e(e);
		}

		// Reached only on failure; returns the field as defSckOpt last left it, which is null if
		// no connection was ever set.
		return getSocket();
	}

	/**
	 * Kept as a field so close() can close it; closing it from another thread while accept()
	 * blocks makes accept throw a SocketException, which lands in the IOException branch.
	 */
	ServerSocket ss = null;

	/**
	 * @return read until a connection is established
	 */
	public Socket tryListen(TcpLogListener listener) {
		assertNotContd();

		try {
			ss = new ServerSocket(getPort());

			listener.onLog(Ftil.fff("TCP LISTENING %d", getPort()));

			// Blocks until one client connects; the server socket is closed in finally, so each
			// call accepts a single connection.
			Socket sck = ss.accept();
			defSckOpt(sck);

			listener.onLog(Ftil.fff("TCP CONNECTED %s<%s", getSckLocal(), getSckRemote()));
		} catch (IOException e) {
			listener.onLog(Ftil.fff("TCP %s LISTEN ERROR %s", getPort(), e.getMessage()));
		} catch (Exception e) {
			logger.e(e);
		} finally {
			closeServerSck();
		}

		// defSckOpt stored the accepted socket, so this returns it on success and the earlier
		// field value on failure.
		return getSocket();
	}

	private void closeServerSck() {
		try {
			if (null != ss) {
				ss.close();
			}
		} catch (Exception e) {
			logger.w(e.getMessage());
		}
	}

	/**
	 * tryConnect()
	 * 
	 * @return socket(IOException -> null)
	 */
	public Socket tryConnect(TcpLogListener listener) {
		assertNotContd();

		try {
			Socket sck = new Socket();

			listener.onLog(Ftil.fff("TCP CONNECTING %s", ipClient()));

			sck.connect(ipClient(), CONNECTING_TIME);
			defSckOpt(sck);

			listener.onLog(Ftil.fff("TCP CONNECTED %s>%s", getSckRemote(), getSckLocal()));
		} catch (IOException e) {
			listener.onLog(Ftil.fff("TCP %s CONNECT ERROR %s", ipClient(), e.getMessage()));
		} catch (Exception e) {
			logger.e(e);
		}

		// As in tryListen, the result comes from the field that defSckOpt set, not from the local
		// socket.
		return getSocket();
	}

	public Socket getSocket() {
		return socket;
	}

	public void defSckOpt(Socket sck) throws IOException {
		// Assigned before the null check, so passing null clears the connection and isConnected
		// turns false.
		socket = sck;

		if (null == sck)
			return;

		// Disables Nagle's algorithm so each flushed small write is sent at once.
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

	public byte[] readUntil(byte b) throws IOException {
		MemoryBuffer mb = new MemoryBuffer(256);
		byte cur;
		do {
			// Each byte goes through read(), so the connection is rechecked for every byte.
			cur = this.read();
			mb.append(new byte[] { cur });
		} while (cur != b);

		// The terminator is included: reading 0x41 0x42 0x03 with b = 0x03 returns those three
		// bytes. The call blocks until b arrives, and EOFException ends it if the stream closes
		// first.
		return mb.toBytes();
	}

	/**
	 * read(int)
	 * 
	 * @param size
	 * @return
	 * @throws IOException
	 */
	public byte[] read(int size) throws IOException {
		assertContd();

		byte[] bs = new byte[size];
		// readFully blocks until all size bytes arrive; an end of stream first throws
		// EOFException, and a timeout set by setTimeout throws SocketTimeoutException.
		dis.readFully(bs);

		return bs;
	}

	public String readAscii(int size) throws IOException {
		// Decodes with the platform default charset.
		return new String(read(size));
	}

	public String readAscii(int size, String charset) throws IOException {
		return new String(read(size), charset);
	}

	public boolean writeBeInt(int i) throws IOException {
		assertContd();

		// writeInt sends four bytes, most significant first, which matches readBeInt on the other
		// side.
		dos.writeInt(i);
		dos.flush();

		return true;
	}

	public boolean write(byte[] bs) throws IOException {
		assertContd();

		dos.write(bs);
		dos.flush();

		return true;
	}

	public boolean write(int i, byte[] bs) throws IOException {
		assertContd();

		// Writes i as a 4-byte big-endian prefix followed by the bytes, flushed together; i is
		// written as given, not taken from bs.length.
		dos.writeInt(i);
		dos.write(bs);
		dos.flush();

		return true;
	}

	private void assertContd() throws IOException {
		if (isConnected())
			return;

		String s = Ftil.fff("Not connected (%s/%d)", getIpAddress(), getPort());
		throw new IOException(s);
	}

	private void assertNotContd() {
		// Preconditions of every connect and listen call: no live connection and a port other than
		// 0.
		Assert.isFalse(isConnected(), "Already connected (%s/%d)", getIpAddress(), getPort());
		Assert.isFalse(0 == getPort(), "Tcp port is 0");
	}

	public void close() {
		try {
			// Also closes the listening socket, which unblocks a pending accept in tryListen.
			closeServerSck();
			TcpUtils.quietClose(getSocket());
		} catch (Exception e) {
			// ignore
		}
	}

	public void setTimeout(int millis) {
		TcpUtils.quietSetTimeout(getSocket(), millis);
	}

}
