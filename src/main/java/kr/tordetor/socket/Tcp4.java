/*
 * Wraps one IPv4 TCP connection, opened as a client (tryConnect) or by accepting a single peer on
 * a port (tryListen), and moves raw bytes and big-endian ints over it. defSckOpt is where the
 * socket is stored and its data streams are built, so every read and write depends on it having
 * run. Connect and listen log errors instead of throwing, then return the stored socket; after a
 * failure that is null or the earlier one. Reads and writes throw IOException unless connected;
 * connect and listen need a nonzero port and no live connection.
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

public class Tcp4 {
	private static Logger logger = Logger.getLogger();
	/**
	 * Connect timeout of 10 seconds, used only by tryConnect().
	 */
	private static final int CONNECTING_TIME = 10000;
	private DataInputStream dis;
	private DataOutputStream dos;
	private String ipAddress = "127.0.0.1";
	private int port = 0;
	Socket socket;

	public String getSckRemote() {
		// Returns an empty string until a socket has been stored.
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
		// Socket.isConnected stays true after close, so the closed and shutdown checks are needed
		// to detect a dead connection.
		return getSocket().isConnected() && !getSocket().isClosed() && !getSocket().isInputShutdown()
				&& !getSocket().isOutputShutdown();
	}

	public Socket tryConnect(int ms) {
		assertNotContd();

		try {
			Socket sck = new Socket();
			logger.i("TCP %s CONNECTING", ipClient());
			sck.connect(ipClient(), ms);
			defSckOpt(sck);
			logger.i("TCP %s CONNECTED", getSckLocal());

		} catch (IOException e) {
			logger.i("TCP %s CONNECT ERROR %s", ipClient(), e.getMessage());
			// Only this variant calls LockUtils.quietWait(1000) after a failed connect; the
			// fixed-timeout tryConnect() returns at once.
			LockUtils.quietWait(1000);
		} catch (Exception e) {
			logger.e(e);
		}
		return getSocket();
	}


	/**
	 * Held in a field so close() can close it from another thread, which makes a blocked accept
	 * throw.
	 */
	ServerSocket ss = null;

	public Socket tryListen() {
		assertNotContd();

		try {
			ss = new ServerSocket(getPort());
			logger.i(Ftil.fff("TCP LISTENING %d", getPort()));
			// Blocks with no timeout until one peer connects. The finally closes the server
			// socket, so the port stops listening after one accept.
			Socket sck = ss.accept();

			defSckOpt(sck);
			logger.i(Ftil.fff("TCP CONNECTED %s<%s", getSckLocal(), getSckRemote()));
		} catch (IOException e) {
			logger.i(Ftil.fff("TCP %s LISTEN ERROR %s", getPort(), e.getMessage()));
		} catch (Exception e) {
			logger.e(e);
		} finally {
			closeServerSck();
		}
		return getSocket();
	}

	private void closeServerSck() {
		try {
			if (null != ss)
				ss.close();
		} catch (Exception e) {
			logger.w(e.getMessage());
		}
	}

	public Socket tryConnect() {
		assertNotContd();

		try {
			Socket sck = new Socket();
			logger.i(Ftil.fff("TCP CONNECTING %s", ipClient()));

			sck.connect(ipClient(), CONNECTING_TIME);
			defSckOpt(sck);
			logger.i(Ftil.fff("TCP CONNECTED %s>%s", getSckRemote(), getSckLocal()));
		} catch (IOException e) {
			logger.i(Ftil.fff("TCP %s CONNECT ERROR %s", ipClient(), e.getMessage()));
		} catch (Exception e) {
			logger.e(e);
		}
		return getSocket();
	}

	public Socket getSocket() {
		return socket;
	}

	public void defSckOpt(Socket sck) throws IOException {
		// Stored before the null check, so passing null clears the current socket.
		this.socket = sck;
		if (null == sck)
			return;
		// Disabling Nagle sends small writes, such as a 4-byte int, at once.
		sck.setTcpNoDelay(true);
		dis = new DataInputStream(sck.getInputStream());
		dos = new DataOutputStream(sck.getOutputStream());
	}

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
		byte current;
		// Reads one byte per call and keeps the terminator: reading up to 0x0A from "ab\n" returns
		// 3 bytes.
		do {
			current = read();
			mb.append(new byte[] { current });
		} while (current != b);
		return mb.toBytes();
	}

	public byte[] read(int size) throws IOException {
		assertContd();
		byte[] bs = new byte[size];
		// readFully blocks until all size bytes arrive, or throws EOFException if the stream ends
		// first.
		dis.readFully(bs);
		return bs;
	}

	public void emptyInput() throws IOException {
		assertContd();
		// available() counts only bytes already buffered, so data still in transit is not
		// discarded.
		if (dis.available() > 0) {
			logger.i("Tcp4 empty input stream length:" + dis.available());
			read(dis.available());
		}
	}

	public String readAscii(int size) throws IOException {
		// Decodes with the platform default charset.
		return new String(read(size));
	}

	public String readAscii(int size, String charset) throws IOException {
		return new String(read(size), charset);
	}

	public String readAsciiQuiet(int size) {
		try {
			// Any IOException, including "not connected", yields an empty string, the same as
			// reading size 0.
			return new String(read(size));
		} catch (IOException e) {
		}
		return "";
	}

	public String readAsciiQuiet(int size, String charset) {
		try {
			return new String(read(size), charset);
		} catch (Exception e) {
		}
		return "";
	}

	public boolean writeBeInt(int i) throws IOException {
		assertContd();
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
		// The int prefix need not equal bs.length. write(3, bs) sends 00 00 00 03 and then all of
		// bs.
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
		Assert.isFalse(isConnected(), "Already connected (%s/%d)", getIpAddress(), getPort());
		Assert.isFalse(0 == getPort(), "Tcp port is 0");
	}

	public void close() {
		try {
			closeServerSck();
			TcpUtils.quietClose(getSocket());
		} catch (Exception e) {
		}
	}

	public void setTimeout(int millis) {
		TcpUtils.quietSetTimeout(getSocket(), millis);
	}
}
