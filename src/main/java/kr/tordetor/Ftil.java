/*
 * Static helpers for formatting, trimming strings, lenient integer parsing, byte bit masks and
 * assertions.
 */
package kr.tordetor;

import kr.tordetor.utils.Assert;
import kr.tordetor.utils.StringUtils;

public class Ftil {

	public static String fff(String format, Object ...args) {
		return String.format(format,  args);
	}
	
	/**
	 * Drops the last len characters, so "abcde" with 2 gives "abc".
	 */
	public static String removeR(String str, int len) {
		return str.substring(0, str.length() - len);
	}
	
	/**
	 * Null, empty or unparsable text gives 0; " 42 " trims to 42.
	 */
	public static int toInt(String str) {
		if(StringUtils.nullOrEmpty(str)) return 0;
		try {
			return Integer.parseInt(str.trim());
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * bit 0 is the lowest bit: 0x02 has bit 1 set.
	 */
	public static boolean bitMaskIsSet(byte b, int bit) {
		return (b & (1 << bit)) != 0;
	}

	public static void bitMaskSet(byte[] bs, int index, int bit, boolean on) {
		// Sets or clears one bit in place, e.g. 0x01 with bit 3 on becomes 0x09.
		if (on) bs[index] |= (1 << bit);
		else bs[index] &= ~(1 << bit);
	}

	public static void isTrue(boolean cond, String format, Object... args) {
		Assert.isTrue(cond, format, args);
	}
}
