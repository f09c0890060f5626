/*
 * Holds one bit of a PLC word and its on/off state. Its point is fixed at 1, so needNewToken
 * treats it as one word. copy carries the bit state and, through copyState, the plc id, group and
 * changed flag.
 */
package kr.tordetor.plc;

/**
 * A bit (0-15) of one word.
 */
public class BitBlock extends PlcBlock {
	private int bitIndex;
	private boolean bitOn;

	public BitBlock(String name, int address, int bitIndex) {
		super(name, address, 1);
		this.bitIndex = bitIndex;
	}

	public int getBitIndex() { return bitIndex; }
	public boolean isBitOn() { return bitOn; }
	public void setBitOn(boolean bitOn) { this.bitOn = bitOn; }

	public BitBlock copy() {
		BitBlock cp = new BitBlock(getName(), getAddress(), bitIndex);
		cp.bitOn = bitOn;
		return copyState(cp);
	}

	@Override
	public String toString() {
		return String.format("%s %s[%d.%d]=%s", getPlcId(), getName(), getAddress(), bitIndex, bitOn ? 1 : 0);
	}
}
