package kr.tordetor.socket;

/**
 * Callback that receives the connection progress and error lines TcpConnector produces when it is
 * given a listener.
 */
public interface TcpLogListener {

	void onLog(String log);

}
