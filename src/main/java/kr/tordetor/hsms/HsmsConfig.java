/*
 * Holds one link's id, endpoint, device id and timer settings. The defaults are a local endpoint
 * on port 5000 with device 1, so an unconfigured manager still has values to connect with.
 */
package kr.tordetor.hsms;

/**
 * Link settings of one HsmsManager. T3, T5 and linktest are in seconds, the socket timeout in ms.
 */
public class HsmsConfig {
	/**
	 * Labels log lines and is stamped on every message the manager delivers.
	 */
	private String id = "HSMS";
	private String ipAddress = "127.0.0.1";
	private int port = 5000;
	/**
	 * Received data messages with a different device id are reported as unknown, and outgoing
	 * messages with an id below 1 take this one.
	 */
	private int deviceID = 1;
	private int t3 = 45;
	private int t5 = 10;
	private int linktest = 30;
	/**
	 * 120000 ms is two minutes, set as the read timeout on each new connection.
	 */
	private int sckTimeout = 120000;

	public String getID() { return id; }
	public void setID(String id) { this.id = id; }

	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }

	public int getDeviceID() { return deviceID; }
	public void setDeviceID(int deviceID) { this.deviceID = deviceID; }

	public int getT3() { return t3; }
	public void setT3(int t3) { this.t3 = t3; }

	public int getT5() { return t5; }
	public void setT5(int t5) { this.t5 = t5; }

	public int getLinktest() { return linktest; }
	public void setLinktest(int linktest) { this.linktest = linktest; }

	public int getSckTimeout() { return sckTimeout; }
	public void setSckTimeout(int sckTimeout) { this.sckTimeout = sckTimeout; }

	@Override
	public String toString() {
		// sckTimeout is not part of this summary.
		return String.format("%s %s:%d dev:%d T3:%d T5:%d LT:%d", id, ipAddress, port, deviceID, t3, t5, linktest);
	}
}
