/*
 * Shared constants: text tokens, path and line separators and system properties read once when the
 * class loads, charset names, XML declaration pieces, time spans in milliseconds and byte sizes.
 */
package kr.tordetor.utils;

import java.io.File;

public class ConstUtils {

	/**
	 * 라이브러리 버전
	 */
	public static final String VERSION = "1.01";

	public static final String EMPTY_STRING = "";

	public static final String SPACE = " ";
	public static final String TAB = "    ";

	public static final String DIR = File.separator;
	public static final char DIRCHAR = File.separatorChar;
	public static final String NEWLINE = System.getProperty("line.separator", "\n");
	public static final String USERHOME = System.getProperty("user.home");
	/**
	 * Null when the basedir property is not set.
	 */
	public static final String BASEDIR = System.getProperty("basedir");
	public static final String QUOTE = "\"";
	public static final String SINGLE_QUOTE = "'";
	
	public static final String KOREAN = "ks_c_5601-1987";

	public static final String ISO_8859_1 = "ISO-8859-1";
	public static final String UTF8 = "utf-8";
	/**
	 * XML_DECL_START + UTF8 + XML_DECL_END yields <?xml version="1.0" encoding="utf-8"?>.
	 */
	public static final String XML_DECL_START = "<?xml version=\"1.0\" encoding=\"";
	public static final String XML_DECL_END = "\"?>";

	public static final int ONE_SECOND = 1000;
	public static final int ONE_MINUTE = ONE_SECOND * 60;
	public static final int ONE_HOUR = ONE_MINUTE * 60;
	/**
	 * The L makes the result long, as ONE_WEEK and the later products need; ONE_HOUR above is
	 * 3,600,000.
	 */
	public static final long ONE_DAY = 1000 * 60 * 60 * 24L;
	public static final long ONE_WEEK = ONE_DAY * 7L;
	public static final long ONE_YEAR = 31556952000L;
	public static final long ONE_CENTURY = 100 * ONE_YEAR;
	public static final int ONE_KILO_BYTES = 1024;
	public static final int ONE_MEGA_BYTES = 1024 * 1024;

}
