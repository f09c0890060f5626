/*
 * Provides null-tolerant socket helpers that swallow exceptions, so callers can set timeouts, shut
 * down and close sockets in cleanup paths without try blocks. Only a failure in the final close is
 * logged, at error level.
 */
package kr.tordetor.socket;

import java.net.Socket;

import kr.tordetor.logging.Logger;

public abstract class TcpUtils {

	static Logger logger = Logger.getLogger();

	public static void quietSetTimeout(Socket socket, int millis) {
		try {
			if (null == socket)
				return;

			// SO_TIMEOUT is in milliseconds; 0 makes blocking reads wait forever.
			socket.setSoTimeout(millis);
		} catch (Exception e) {
		}
	}

	public static void quietShutdownInput(Socket socket) {
		try {
			if (null == socket)
				return;

			socket.shutdownInput();
		} catch (Exception e) {
		}
	}

	public static void quietShutdownOutput(Socket socket) {
		try {
			if (null == socket)
				return;

			socket.shutdownOutput();
		} catch (Exception e) {
		}
	}

	/**
	 * Shuts down input and output, then closes the socket, ignoring errors.
	 * 
	 * @param socket
	 */
	public static synchronized void quietClose(Socket socket) {
		// Shutting down both directions before closing sends the peer an end of stream; the method
		// is synchronized on the class, so concurrent closes run one at a time.
		quietShutdownInput(socket);
		quietShutdownOutput(socket);
		quietCloseSocket(socket);
	}

	private static void quietCloseSocket(Socket socket) {
		try {
			if (null == socket)
				return;

			socket.close();

		} catch (Exception e) {
			logger.e(e.getMessage());
		}
	}

}
