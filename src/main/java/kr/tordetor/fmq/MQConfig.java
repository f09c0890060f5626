/*
 * Holds the settings a message queue client connects and names itself with: a server address list,
 * port, heartbeat, its own and target names, receive mode and a compression threshold. getNextIp
 * rotates through the semicolon-separated address list and records the chosen entry, so getContdIp
 * and toString can report it; resetNextIp restarts the rotation at the first entry. The name
 * setters trim their input and use Assert to reject null or names of 65 or more characters.
 */
package kr.tordetor.fmq;

import kr.tordetor.Ftil;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ConstUtils;

public class MQConfig {

	private static final String LOCAL_HOST = "127.0.0.1";

	private String ipAddress = LOCAL_HOST;

	private int port = 7542;

	/**
	 * Heartbeat in seconds; getHbMillis turns it into milliseconds by multiplying by
	 * ConstUtils.ONE_SECOND.
	 */
	private int heartbeat = 30;

	private String myName = "";

	private String toName = "";
	
	private RcvMode rcvMode = RcvMode.Default;

	/**
	 * A field body of this many bytes or more is sent gzipped.
	 */
	private int autoCompressMinSize = 32 * 1024;

	public int getAutoCompressMinSize() {
		return autoCompressMinSize;
	}

	public void setAutoCompressMinSize(int autoCompressMinSize) {
		this.autoCompressMinSize = autoCompressMinSize;
	}

	public void setHeartbeat(int heartbeat) {
		// Only 2 to 50 is accepted, and anything else is ignored silently, so setHeartbeat(1) or
		// setHeartbeat(51) keeps the previous value (30 by default).
		if(heartbeat>1 && heartbeat<51) this.heartbeat = heartbeat;
	}

	int getHbMillis() {
		return heartbeat*ConstUtils.ONE_SECOND;
	}

	
	/**
	 * A mode's byte goes into header byte 1 of an outgoing message through MQMessage.setRcvMode.
	 */
	public enum RcvMode{
		Default((byte)0),
		Queue((byte)0x10),
		Balance((byte)0x20),
		Monitor((byte)0x30);
		
		private byte mode = 0;
		RcvMode(byte mode){
			this.mode = mode;
		}
		
		public int intValue(){
			return mode;
		}
		
		public byte toByte(){
			return mode;
		}

		public static RcvMode fromByte(byte b){
			return fromInt(b);
		}

		/**
		 * Returns null for any value other than the four mode codes, so callers must handle null.
		 */
		public static RcvMode fromInt(int x){
			switch(x){				
			case 0x0: return RcvMode.Default;
			case 0x10: return RcvMode.Queue;
			case 0x20: return RcvMode.Balance;
			case 0x30: return RcvMode.Monitor;
			default: return null;
			}
		}	
	}
	
	public RcvMode getRcvMode() {
		return rcvMode;
	}

	public void setRcvMode(RcvMode rcvMode) {
		this.rcvMode = rcvMode;
	}

	/**
	 * Each call advances the shared counter, so with "a;b;c" successive calls return a, b, c, a
	 * and so on. The chosen entry becomes the connected address.
	 */
	String getNextIp() {
		String[] ss = getIpAddress().split(";");
		int mod = nextIp++ % ss.length;
		contdSvrIp = ss[mod];
		return contdSvrIp;
	}

	private String contdSvrIp = "";

	public String getContdIp() {
		return contdSvrIp;
	}

	private int nextIp;

	void resetNextIp() {
		nextIp = 0;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * The address must be non-null. "localhost" in any case becomes the loopback address, but only
	 * when it is the whole string and not one entry of a list.
	 */
	public void setIpAddress(String address) {
		String s = address.trim();
		if(s.equalsIgnoreCase("localhost"))
			s = LOCAL_HOST;
		ipAddress = s;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getMyName() {
		return myName;
	}

	/**
	 * The length limit is checked after trimming, so a name may have up to 64 characters.
	 */
	public void setMyName(String myName) {
		Assert.notNull(myName, "MQConfig's myName is null");
		String name = myName.trim();
		Assert.isTrue(name.length() < 65, "MyName Length < 65");
		this.myName = name;		
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		Assert.notNull(toName, "MQConfig's ToName is null");
		String name = toName.trim();
		Assert.isTrue(name.length() < 65, "ToName Length < 65");
		this.toName = name;		
	}
	
	@Override
	public String toString(){
		return Ftil.fff("%s->%s [%s/%s] (%s)", getMyName(), getToName(),
				getIpAddress(), getPort(), getContdIp());
	}
}
