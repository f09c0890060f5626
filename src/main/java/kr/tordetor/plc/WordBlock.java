package kr.tordetor.plc;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A value over point words, low word first. The raw value (orgValue) is what the PLC holds as
 * text; with a ratio above 1 the value is the raw value divided by the ratio.
 */
public class WordBlock extends PlcBlock {
	private WordFormat format = WordFormat.N;
	private int ratio = 1;
	private String orgValue = "0";

	public WordBlock(String name, int address, int point, WordFormat format, int ratio) {
		super(name, address, point);
		this.format = format;
		this.ratio = ratio;
	}

	public WordFormat getFormat() { return format; }
	public int getRatio() { return ratio; }
	public String getOrgValue() { return orgValue; }
	public void setOrgValue(String orgValue) { this.orgValue = orgValue; }

	/** The raw value divided by the ratio: raw 125 with ratio 10 gives "12.5". */
	public String getValue() {
		if (ratio <= 1) return orgValue;
		return new BigDecimal(orgValue).divide(BigDecimal.valueOf(ratio), MathContext.DECIMAL64).stripTrailingZeros().toPlainString();
	}

	/** The raw value from point words (each 0-65535), low word first. */
	public void fromWords(int[] words) {
		long bits = 0;
		for (int i = getPoint() - 1; i >= 0; i--) bits = bits << 16 | (words[i] & 0xffff);
		int nbits = 16 * getPoint();
		switch (format) {
			case F:
				orgValue = getPoint() >= 4 ? String.valueOf(Double.longBitsToDouble(bits)) : String.valueOf(Float.intBitsToFloat((int) bits));
				break;
			case SI:
				orgValue = String.valueOf(nbits >= 64 ? bits : bits << (64 - nbits) >> (64 - nbits));
				break;
			default:
				orgValue = nbits >= 64 ? Long.toUnsignedString(bits) : String.valueOf(bits);
		}
	}

	/** The raw value as point words, low word first. */
	public int[] toWords() {
		long bits;
		if (format == WordFormat.F) {
			bits = getPoint() >= 4 ? Double.doubleToLongBits(Double.parseDouble(orgValue))
					: Float.floatToIntBits(Float.parseFloat(orgValue)) & 0xffffffffL;
		} else {
			bits = new BigDecimal(orgValue).longValue();
		}
		int[] words = new int[getPoint()];
		for (int i = 0; i < words.length; i++, bits >>>= 16) words[i] = (int) (bits & 0xffff);
		return words;
	}

	public WordBlock copy() {
		WordBlock cp = new WordBlock(getName(), getAddress(), getPoint(), format, ratio);
		cp.orgValue = orgValue;
		return copyState(cp);
	}

	@Override
	public String toString() {
		return String.format("%s %s[%d:%d %s]=%s", getPlcId(), getName(), getAddress(), getPoint(), format, getValue());
	}
}
