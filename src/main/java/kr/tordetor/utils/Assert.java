/*
 * Guard checks that, when a condition fails, format a message, pass it to logger.d and throw
 * AssertException, so each failure is both logged and unchecked. Every check funnels into
 * loggingThrow.
 */
package kr.tordetor.utils;

import java.util.Collection;

import kr.tordetor.logging.Logger;

public class Assert {

	private static Logger logger = Logger.getLogger();

	/**
	 * assert failure and throw exception
	 */
	private static void loggingThrow(String format, Object... args) {
		// {} placeholders become %s before String.format, so "id {} missing" with 7 gives "id 7
		// missing"; patterns already using %s pass through unchanged.
		format = format.replaceAll("\\{\\}", "%s");
		String log = String.format(format, args);
		logger.d(log);
		throw new AssertException(log);
	}

	/**
	 * assert failure and throw exception
	 */
	public static void fail(Throwable e) {
		// The stack text goes in as an argument, not as the pattern, so percent signs in it are
		// not read as format specifiers.
		fail("%s", ErrorUtils.getErrorStack(e));
	}

	public static void fail(String format, Object... args) {
		loggingThrow(format, args);
	}

	public static void notNull(Object object, String format, Object... args) {
		if (object == null) {
			loggingThrow(format, args);
		}
	}

	public static void isNull(Object object, String format, Object... args) {
		if (object != null) {
			loggingThrow(format, args);
		}
	}

	public static void notEmpty(Collection<?> collection, String format, Object... args) {
		// A null collection fails with this fixed message before its size is read.
		notNull(collection, "collection is null");
		if (collection.size() < 1) {
			loggingThrow(format, args);
		}
	}

	public static void isTrue(boolean expression, String format, Object... args) {
		if (!expression) {
			loggingThrow(format, args);
		}
	}

	public static void areEqual(Object objA, Object objB, String format, Object... args) {
		// objA must be non-null: equals is called on it, so a null objA throws
		// NullPointerException instead of AssertException.
		isTrue(objA.equals(objB), format, args);
	}

	public static void areNotEqual(Object objA, Object objB, String format, Object... args) {
		isFalse(objA.equals(objB), format, args);
	}

	public static void isFalse(boolean expression, String format, Object... args) {
		if (expression) {
			loggingThrow(format, args);
		}
	}

}
