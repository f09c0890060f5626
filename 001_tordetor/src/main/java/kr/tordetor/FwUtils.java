package kr.tordetor;

import kr.tordetor.utils.StringUtils;

public class FwUtils {

	public static String fff(String format, Object ...args) {
		return String.format(format,  args);
	}
	
	/**
	 * Drops the last len characters: "abcde" with len 2 gives "abc".
	 */
	public static String removeR(String str, int len) {
		return str.substring(0, str.length() - len);
	}
	
	/**
	 * Null, empty or unparsable text gives 0; " 42 " parses as 42 after trimming.
	 */
	public static int toInt(String str) {
		if(StringUtils.nullOrEmpty(str)) return 0;
		try {
			return Integer.parseInt(str.trim());
		} catch(NumberFormatException e) {
			return 0;
		}
	}
}
