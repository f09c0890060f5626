package kr.tordetor.utils;

public class StringUtils {

	public static boolean nullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Two lower-case hex digits a byte: {0x02, 0x01, 0xaf} gives "0201af".
	 */
	public static String toHex2String(byte[] bs) {
		StringBuilder sb = new StringBuilder(bs.length * 2);
		for (byte b : bs) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
