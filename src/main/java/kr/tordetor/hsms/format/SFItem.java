/*
 * Builds SECS-II item trees, turns their values between text and big-endian raw bytes, and reads
 * and writes their wire form. setValue parses text into data and getValue prints data back in a
 * form setValue accepts. encode writes a format byte, length bytes, then the data or each child in
 * turn, and decode reverses this. encodedSize must give the exact byte count encode writes,
 * because SFMessage sizes its buffer from it. sameShape, copyNamesTo and find walk two trees, or
 * one, depth first.
 */
package kr.tordetor.hsms.format;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One SECS-II item (SEMI E5): a list of items, or values of one format kept as their raw bytes.
 * Each item may carry a name taken from the message library.
 */
public class SFItem implements Cloneable {

	/** Format codes (octal, as E5 gives them) and the byte size of one value. */
	public enum Format {
		/**
		 * The code is shifted left two bits in the format byte: A (020) with 1 length byte gives
		 * 0x41.
		 */
		L(000, 0), B(010, 1), BOOLEAN(011, 1), A(020, 1),
		I8(030, 8), I1(031, 1), I2(032, 2), I4(034, 4), F8(040, 8), F4(044, 4),
		U8(050, 8), U1(051, 1), U2(052, 2), U4(054, 4);

		/**
		 * Lists have size 0, so size() and setValue only divide or multiply by it for other
		 * formats.
		 */
		final int code, size;

		Format(int code, int size) {
			this.code = code;
			this.size = size;
		}

		/**
		 * Formats are looked up linearly, and an unknown code throws, so decode rejects unknown
		 * format bytes.
		 */
		static Format of(int code) {
			for (Format f : values()) if (f.code == code) return f;
			throw new IllegalArgumentException(String.format("Unknown item format %o", code));
		}
	}

	private Format format;
	private String name = "";
	private byte[] data = new byte[0];
	private List<SFItem> children = new ArrayList<>();

	private SFItem(Format format, String name) {
		this.format = format;
		// A null name is stored as "" so that find and log can call methods on it.
		this.name = name == null ? "" : name;
	}

	public static SFItem list(String name, SFItem... items) {
		SFItem it = new SFItem(Format.L, name);
		for (SFItem x : items) it.children.add(x);
		return it;
	}

	/**
	 * values: the text for A, else values split by blanks ("1 2 3", "0x0A", "true").
	 */
	public static SFItem of(Format format, String name, String values) {
		SFItem it = new SFItem(format, name);
		it.setValue(values);
		return it;
	}

	public Format getFormat() { return format; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<SFItem> getChildren() { return children; }

	/** The number of values, or of items for a list. */
	public int size() {
		// A U4 item holding 8 data bytes has 2 values.
		return format == Format.L ? children.size() : data.length / format.size;
	}

	public void setValue(String values) {
		String v = values == null ? "" : values;
		if (format == Format.L) throw new IllegalArgumentException("a list has no value");
		if (format == Format.A) {
			data = v.getBytes(StandardCharsets.ISO_8859_1);
			return;
		}
		// A blank string gives no values and an empty data array.
		String[] ss = v.trim().isEmpty() ? new String[0] : v.trim().split("\\s+");
		ByteBuffer bb = ByteBuffer.allocate(ss.length * format.size);
		for (String s : ss) {
			switch (format) {
				// Long.decode accepts 0x, # and a leading 0 as octal, so "010" is 8. The cast
				// keeps only the low byte, so "255" and "-1" both store 0xFF.
				case B: case U1: case I1: bb.put((byte) Long.decode(s).longValue()); break;
				// Any text other than true (in any case) or 1 is stored as 0.
				case BOOLEAN: bb.put((byte) (s.equalsIgnoreCase("true") || s.equals("1") ? 1 : 0)); break;
				case I2: case U2: bb.putShort((short) Long.decode(s).longValue()); break;
				case I4: case U4: bb.putInt((int) Long.decode(s).longValue()); break;
				case I8: bb.putLong(Long.decode(s)); break;
				// Unsigned parsing lets values above Long.MAX_VALUE fit. The hex prefix is cut off
				// by hand because parseUnsignedLong does not read it.
				case U8: bb.putLong(s.matches("(?i)0x.*") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseUnsignedLong(s)); break;
				case F4: bb.putFloat(Float.parseFloat(s)); break;
				// This branch only handles F8, because L and A return earlier.
				default: bb.putDouble(Double.parseDouble(s)); break;
			}
		}
		// The buffer was sized exactly, so its whole array is the data.
		data = bb.array();
	}

	/** The values as text, the form setValue takes. */
	public String getValue() {
		if (format == Format.L) return "";
		if (format == Format.A) return new String(data, StandardCharsets.ISO_8859_1);
		ByteBuffer bb = ByteBuffer.wrap(data);
		List<String> ss = new ArrayList<>();
		// Reading stops once fewer than one value's bytes remain.
		while (bb.remaining() >= format.size) {
			switch (format) {
				// B values print as hex such as 0x0A, which setValue reads back.
				case B: ss.add(String.format("0x%02X", bb.get())); break;
				case BOOLEAN: ss.add(bb.get() != 0 ? "true" : "false"); break;
				case I1: ss.add(String.valueOf(bb.get())); break;
				// The mask prints unsigned: byte 0xFF gives 255, not -1.
				case U1: ss.add(String.valueOf(bb.get() & 0xff)); break;
				case I2: ss.add(String.valueOf(bb.getShort())); break;
				case U2: ss.add(String.valueOf(bb.getShort() & 0xffff)); break;
				case I4: ss.add(String.valueOf(bb.getInt())); break;
				case U4: ss.add(String.valueOf(bb.getInt() & 0xffffffffL)); break;
				case I8: ss.add(String.valueOf(bb.getLong())); break;
				case U8: ss.add(Long.toUnsignedString(bb.getLong())); break;
				case F4: ss.add(String.valueOf(bb.getFloat())); break;
				default: ss.add(String.valueOf(bb.getDouble())); break;
			}
		}
		return String.join(" ", ss);
	}

	/** Format byte (code and count of length bytes), length bytes, then the data or the items. */
	void encode(ByteBuffer out) {
		int len = length();
		int nb = lengthBytes(len);
		out.put((byte) (format.code << 2 | nb));
		// The length is written big-endian in nb bytes: 300 gives nb 2 and the bytes 0x01 0x2C.
		for (int i = nb - 1; i >= 0; i--) out.put((byte) (len >> (8 * i)));
		// For a list, the length is its child count, not a byte count.
		if (format == Format.L) children.forEach(x -> x.encode(out));
		else out.put(data);
	}

	/** The item count of a list, else the data's byte count. */
	private int length() {
		return format == Format.L ? children.size() : data.length;
	}

	/** How many length bytes (1-3) a length needs. */
	private static int lengthBytes(int len) {
		// 255 needs 1 byte and 256 needs 2.
		return len < 0x100 ? 1 : len < 0x10000 ? 2 : 3;
	}

	int encodedSize() {
		int len = length();
		int n = 1 + lengthBytes(len);
		if (format != Format.L) return n + len;
		for (SFItem x : children) n += x.encodedSize();
		return n;
	}

	static SFItem decode(ByteBuffer in) {
		int fb = in.get() & 0xff;
		// The low two bits give how many length bytes follow.
		int nb = fb & 0x03;
		if (nb == 0) throw new IllegalArgumentException("item with no length bytes");
		int len = 0;
		for (int i = 0; i < nb; i++) len = len << 8 | (in.get() & 0xff);
		SFItem it = new SFItem(Format.of(fb >> 2), "");
		if (it.format == Format.L) {
			// Here len counts child items, which are read one after another in order.
			for (int i = 0; i < len; i++) it.children.add(decode(in));
		} else {
			// A partial value is rejected: U4 with 6 bytes throws.
			if (len % it.format.size != 0) throw new IllegalArgumentException(String.format("%s length %d", it.format, len));
			it.data = new byte[len];
			// A buffer shorter than len makes ByteBuffer.get throw.
			in.get(it.data);
		}
		return it;
	}

	/** Same format all the way down, and lists of the same size. */
	boolean sameShape(SFItem o) {
		if (format != o.format) return false;
		// For non-lists only the format is compared, not the values or their count.
		if (format != Format.L) return true;
		if (children.size() != o.children.size()) return false;
		for (int i = 0; i < children.size(); i++) if (!children.get(i).sameShape(o.children.get(i))) return false;
		return true;
	}

	void copyNamesTo(SFItem o) {
		o.name = name;
		// Names are copied only as far as the shorter child list reaches.
		for (int i = 0; i < children.size() && i < o.children.size(); i++) children.get(i).copyNamesTo(o.children.get(i));
	}

	SFItem find(String n) {
		// The search runs depth first and checks this item before its children.
		if (name.equals(n)) return this;
		for (SFItem x : children) {
			SFItem f = x.find(n);
			if (f != null) return f;
		}
		return null;
	}

	void log(StringBuilder sb, String indent) {
		sb.append(indent).append('<').append(format);
		if (!name.isEmpty()) sb.append(' ').append(name);
		if (format == Format.L) {
			sb.append(" [").append(children.size()).append(']');
			for (SFItem x : children) x.log(sb.append('\n'), indent + "  ");
			sb.append('\n').append(indent).append(">");
		} else {
			sb.append(format == Format.A ? " \"" + getValue() + "\">" : " " + getValue() + ">");
		}
	}

	@Override
	public SFItem clone() {
		try {
			SFItem c = (SFItem) super.clone();
			// The data and children are deep copied, so changes to a clone leave the original
			// intact.
			c.data = data.clone();
			c.children = new ArrayList<>();
			for (SFItem x : children) c.children.add(x.clone());
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
