/*
 * Opens a socket to the address and port that Tcp4 holds, with a 30-second connect timeout, and
 * hands it to defSckOpt. Once connected, it sets a 60-second timeout. Failures are swallowed after
 * a pause of 1000 ms for I/O errors and 100 ms for others, which spaces out repeated attempts.
 */
package kr.tordetor.fmq;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.socket.Tcp4;

class TcpModule {
	
	private Tcp4 socket = new Tcp4();
	
	public Tcp4 getSocket() {
		return socket;		
	}

	public void connect(){
		try {
			Socket sck = new Socket();
			sck.connect(new InetSocketAddress(getSocket().getIpAddress(), getSocket().getPort()), Utils._30S);
			socket.defSckOpt(sck);

			if (!getSocket().isConnected())
				return;

			socket.setTimeout(60000);
		} catch (IOException e) {
			LockUtils.quietWait(1000);
		}catch (Exception e) {
			LockUtils.quietWait(100);
		}
	}
	
}
