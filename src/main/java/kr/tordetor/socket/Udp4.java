/*
 * Receives UDP datagrams on a background thread into one growing buffer and lets callers take
 * fixed-size chunks from it as a byte stream, ignoring datagram boundaries. Sending uses a
 * separate socket aimed at the address set by openClient. The receiver thread and read share `all`
 * and coordinate through monitor and its condition cd, which each append signals. openServer must
 * run before read can get data, and openClient before send.
 */
package kr.tordetor.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.Condition;

import kr.tordetor.Ftil;
import kr.tordetor.concurrent.Monitor;
import kr.tordetor.concurrent.ThreadUtils;
import kr.tordetor.logging.Logger;
import kr.tordetor.utils.ConstUtils;
import kr.tordetor.utils.MemoryBuffer;

public class Udp4 {
	static Logger logger = Logger.getLogger();
	DatagramSocket sckR, sckW;
	MemoryBuffer all = new MemoryBuffer(ConstUtils.ONE_MEGA_BYTES);
	Monitor monitor = new Monitor();
	Condition cd = monitor.newCondition();
	int timeout = 0;
	InetAddress clientIpaddr = null;
	int clientPort = 0;

	public void openClient(String ip, int port) {
		try {
			sckW = new DatagramSocket();
			clientIpaddr = InetAddress.getByName(ip);
			clientPort = port;
		} catch (Exception e) {
			logger.e(e);
		}
	}

	public void openServer(final int port, final int secondTimeout) {
		try {
			sckR = new DatagramSocket(port);
			sckR.setReceiveBufferSize(ConstUtils.ONE_MEGA_BYTES);
			timeout = secondTimeout;
		} catch (SocketException e) {
			logger.e(e);
		}

		ThreadUtils.invoke(new Runnable() {
			@Override
			public void run() {
				while (true) {
					// A datagram longer than 2048 bytes is cut to this length by receive, and the
					// rest is lost.
					byte[] bs = new byte[2048];
					DatagramPacket pk = new DatagramPacket(bs, bs.length);
					try {
						sckR.receive(pk);
						monitor.lock();
						all.append(pk.getData(), 0, pk.getLength());
						monitor.signalAll(cd);
					} catch (Exception e) {
						logger.e(e);
					} finally {
						monitor.unlock();
					}
				}
			}
		});
	}

	public void send(byte... bs) {
		try {
			DatagramPacket dp = new DatagramPacket(bs, bs.length, clientIpaddr, clientPort);
			sckW.send(dp);
		} catch (IOException e) {
			logger.e(e);
		}
	}

	public byte[] read(int size) throws SocketTimeoutException {
		while (all.getPos() < size) {
			try {
				monitor.lock();
				// Checked again under the lock, so data appended before it is not waited for.
				if (all.getPos() >= size) break;
				if (timeout > 0) {
					// A false result from the timed wait ends the read with
					// SocketTimeoutException; with timeout 0 the wait has no limit.
					if (!monitor.quietAwait(cd, timeout))
						throw new SocketTimeoutException(Ftil.fff("Udp4 read timeout length(%d)", size));
				} else
					monitor.quietAwait(cd);
			} finally {
				monitor.unlock();
			}
		}
		try {
			monitor.lock();
			// Compacts the buffer: with pos 10 and size 4, bytes 0-3 are returned and bytes 4-9
			// move to the front, leaving pos 6.
			int pos = all.getPos();
			all.changePos(0);
			byte[] bb = all.read(size);
			byte[] after = all.read(pos - size);
			all.changePos(0);
			all.append(after);
			return bb;
		} finally {
			monitor.unlock();
		}
	}

	public int readBeInt() throws SocketTimeoutException {
		MemoryBuffer mb = new MemoryBuffer(4);
		// Takes the next 4 buffered bytes and decodes them as a big-endian int.
		mb.append(read(4));
		mb.changePos(0);
		return mb.readBeInt();
	}

}
