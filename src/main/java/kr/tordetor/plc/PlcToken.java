/*
 * An immutable read request covering length words that start at address.
 */
package kr.tordetor.plc;

/**
 * One read request over length words from address.
 */
public class PlcToken {
	private final int address, length;

	public PlcToken(int address, int length) {
		this.address = address;
		this.length = length;
	}

	public int getAddress() { return address; }
	public int getLength() { return length; }

	@Override
	public String toString() {
		return String.format("Token address:%d length:%d", address, length);
	}
}
