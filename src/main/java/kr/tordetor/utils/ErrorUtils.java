package kr.tordetor.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtils {

	/**
	 * The whole stack trace as text, causes included.
	 */
	public static String getErrorStack(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
