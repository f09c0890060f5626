package kr.tordetor.hsms.format;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * One HSMS message (SEMI E37) with its SECS-II body (SEMI E5).
 * <p>
 * Header: session (device) id 2 bytes, W-bit with stream, function, PType, SType, system bytes 4.
 * SType 0 is a data message; 1/2 select.req/rsp, 5/6 linktest.req/rsp and 9 separate.req are
 * control messages with no body.
 */
public class SFMessage implements Cloneable {
	private int deviceId;
	private boolean wbit;
	private int stream, function, ptype, stype;
	private long systembyte;
	private byte[] body = new byte[0];
	private SFItem item;

	private String name = "";
	private boolean autoreply;
	private String id = "";
	private boolean receive;
	private Object correlation;
	private int unkCode;
	private List<SFMessage> compList = new ArrayList<>();

	public SFMessage() {
	}

	public SFMessage(int stream, int function, boolean wbit) {
		this.stream = stream;
		this.function = function;
		this.wbit = wbit;
	}

	//---------------
	// HSMS framing
	//---------------

	/**
	 * Length (4 bytes, header plus body), the 10-byte header and the body. Call encode first for a
	 * data message.
	 */
	public byte[] makeHsmsBytesAll() {
		ByteBuffer bb = ByteBuffer.allocate(14 + body.length);
		bb.putInt(10 + body.length);
		// control messages go to session 0xFFFF unless a device id was given
		bb.putShort((short) (isControlMessage() && deviceId < 1 ? 0xFFFF : deviceId));
		bb.put((byte) ((wbit ? 0x80 : 0) | (stream & 0x7f)));
		bb.put((byte) function);
		bb.put((byte) ptype);
		bb.put((byte) stype);
		bb.putInt((int) systembyte);
		bb.put(body);
		return bb.array();
	}

	/**
	 * Reads the header and keeps the body of bytes, which hold everything after the length.
	 */
	public void allocateHsms(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		deviceId = bb.getShort() & 0xffff;
		int b2 = bb.get() & 0xff;
		wbit = (b2 & 0x80) != 0;
		stream = b2 & 0x7f;
		function = bb.get() & 0xff;
		ptype = bb.get() & 0xff;
		stype = bb.get() & 0xff;
		systembyte = bb.getInt() & 0xffffffffL;
		body = new byte[bb.remaining()];
		bb.get(body);
	}

	/** The item tree to the body. */
	public void encode() {
		if (item == null) {
			body = new byte[0];
			return;
		}
		ByteBuffer bb = ByteBuffer.allocate(item.encodedSize());
		item.encode(bb);
		body = bb.array();
	}

	/** The received body to the item tree. */
	public void decoding() {
		if (body.length == 0) {
			item = null;
			return;
		}
		ByteBuffer bb = ByteBuffer.wrap(body);
		item = SFItem.decode(bb);
		if (bb.hasRemaining()) throw new IllegalArgumentException(bb.remaining() + " bytes after the item");
	}

	public byte[] getBody() { return body; }

	//---------------
	// Control messages
	//---------------
	public boolean isControlMessage() { return stype != 0; }
	public boolean isHsmsSelectReqMessage() { return stype == 0x01; }
	public boolean isHsmsSelectRspMessage() { return stype == 0x02; }
	public boolean isHsmsLinkReqMessage() { return stype == 0x05; }
	public boolean isHsmsLinkRspMessage() { return stype == 0x06; }
	public boolean isSeparateReqMessage() { return stype == 0x09; }
	public int getStype() { return stype; }
	public void setStype(int stype) { this.stype = stype; }

	//---------------
	// Header
	//---------------
	public int getDeviceId() { return deviceId; }
	public void setDeviceId(int deviceId) { this.deviceId = deviceId; }
	public long getSystembyte() { return systembyte; }
	public void setSystembyte(long systembyte) { this.systembyte = systembyte; }
	public boolean isWbit() { return wbit; }
	public void setWbit(boolean wbit) { this.wbit = wbit; }
	public int getStream() { return stream; }
	public int getFunction() { return function; }
	public boolean isSecondary() { return function % 2 == 0; }
	public boolean isAbortMessage() { return function == 0; }
	public String getSxFx() { return "S" + stream + "F" + function; }
	public String getSxfyRsp() { return "S" + stream + "F" + (function + 1); }

	//---------------
	// Items
	//---------------
	public SFItem getItem() { return item; }
	public void setItem(SFItem item) { this.item = item; }

	/** The first item of that name, depth first, or null. */
	public SFItem getItem(String itemName) { return item == null ? null : item.find(itemName); }

	//---------------
	// Manager and library
	//---------------
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public boolean isReceive() { return receive; }
	public void setReceive(boolean receive) { this.receive = receive; }
	public Object getCorrelation() { return correlation; }
	public void setCorrelation(Object correlation) { this.correlation = correlation; }

	/** 1 device id mismatch, 5 unknown stream/function, 7 no definition matched. */
	public int getUnkCode() { return unkCode; }
	public void setUnkCode(int unkCode) { this.unkCode = unkCode; }

	/** The library definitions of this SxFx that did not match. */
	public List<SFMessage> getCompList() { return compList; }

	public String getName() { return name; }
	public boolean isAutoreply() { return autoreply; }

	/**
	 * &lt;msg name="..." s="1" f="1" w="true" autoreply="false"&gt; with at most one item element
	 * inside: &lt;L name=".."&gt;...&lt;/L&gt;, or &lt;A|B|BOOLEAN|I1|I2|I4|I8|U1|U2|U4|U8|F4|F8
	 * name=".."&gt;values&lt;/..&gt;.
	 */
	public void fromLibrary(Element el) {
		name = el.getAttributeValue("name", "");
		stream = Integer.parseInt(el.getAttributeValue("s"));
		function = Integer.parseInt(el.getAttributeValue("f"));
		wbit = Boolean.parseBoolean(el.getAttributeValue("w", "false"));
		autoreply = Boolean.parseBoolean(el.getAttributeValue("autoreply", "false"));
		List<?> cs = el.getChildren();
		item = cs.isEmpty() ? null : itemOf((Element) cs.get(0));
	}

	private static SFItem itemOf(Element el) {
		SFItem.Format f = SFItem.Format.valueOf(el.getName().toUpperCase());
		String n = el.getAttributeValue("name", "");
		if (f != SFItem.Format.L) return SFItem.of(f, n, el.getText());
		SFItem it = SFItem.list(n);
		for (Object c : el.getChildren()) it.getChildren().add(itemOf((Element) c));
		return it;
	}

	/** Same stream/function and the same item structure. */
	public boolean isWellKnown(SFMessage recd) {
		if (stream != recd.stream || function != recd.function) return false;
		if (item == null || recd.item == null) return item == recd.item;
		return item.sameShape(recd.item);
	}

	/** This definition's name and item names onto the received message. */
	public void copyNames(SFMessage recd) {
		recd.name = name;
		if (item != null && recd.item != null) item.copyNamesTo(recd.item);
	}

	//---------------
	// Logging
	//---------------
	public String logHeader() {
		if (isControlMessage()) return String.format("%s SB:%d", controlName(), systembyte);
		return String.format("%s%s DEV:%d SB:%d%s", getSxFx(), wbit ? " W" : "", deviceId, systembyte,
				name.isEmpty() ? "" : " '" + name + "'");
	}

	private String controlName() {
		switch (stype) {
			case 1: return "select.req";
			case 2: return "select.rsp";
			case 5: return "linktest.req";
			case 6: return "linktest.rsp";
			case 9: return "separate.req";
			default: return "stype." + stype;
		}
	}

	/** Direction, header and the items, SML-like. */
	public String logFormat() {
		StringBuilder sb = new StringBuilder(receive ? "[RECV] " : "[SEND] ").append(logHeader());
		if (item != null) item.log(sb.append('\n'), "");
		return sb.append(isControlMessage() ? "" : "\n.").toString();
	}

	@Override
	public String toString() {
		return logFormat();
	}

	@Override
	public Object clone() {
		try {
			SFMessage c = (SFMessage) super.clone();
			c.body = body.clone();
			c.item = item == null ? null : item.clone();
			c.compList = new ArrayList<>(compList);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
