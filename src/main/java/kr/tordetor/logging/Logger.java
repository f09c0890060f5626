/*
 * Wraps an SLF4J logger so it accepts printf-style formats. newF turns %s and %d into {} before
 * each call, so "TCP %s CONNECT ERROR %s" becomes "TCP {} CONNECT ERROR {}". Debug and info calls
 * are guarded by a level check, and the Throwable overloads log the text from
 * ErrorUtils.getErrorStack at warn or error.
 */
package kr.tordetor.logging;

import kr.tordetor.utils.ErrorUtils;

import org.slf4j.LoggerFactory;

public class Logger {

	org.slf4j.Logger logger;

	private Logger() {
	}

	public static Logger getLogger() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		// Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller. A static
		// field in Tcp4 therefore gets the logger "kr.tordetor.socket.Tcp4".
		return getLogger(stackTrace[2].getClassName());
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		Logger log = new Logger();
		log.logger = LoggerFactory.getLogger(name);
		return log;
	}

	/**
	 * Only %s and %d are rewritten; any other specifier, such as %x, stays literal in the output.
	 */
	private String newF(String format) {
		return format.replaceAll("%[sd]", "{}");
	}

	public boolean isDe() {
		return logger.isDebugEnabled();
	}

	public void d(Object message) {
		if (isDe()) {
			// Passing the message as an argument keeps braces in its text from being read as
			// placeholders.
			d("{}", message);
		}
	}

	public void d(String format, Object... args) {
		if (isDe()) {
			if (args.length > 0) {
				logger.debug(newF(format), args);
			} else {
				// With no arguments the format is logged unconverted, so a literal %s stays in the
				// output.
				logger.debug(format);
			}
		}
	}

	public void i(Object message) {
		if (logger.isInfoEnabled())
			i("{}", message);
	}

	public void i(String format, Object... args) {
		if (logger.isInfoEnabled()) {
			if (args.length > 0) {
				logger.info(newF(format), args);
			} else {
				logger.info(format);
			}
		}
	}

	public void w(Object message) {
		w("{}", message);
	}

	public void w(Throwable throwable) {
		w(ErrorUtils.getErrorStack(throwable));
	}

	public void w(String format, Object... args) {
		// Unlike d and i, warn and error always run newF, even when there are no arguments.
		logger.warn(newF(format), args);
	}

	public void e(Object message) {
		e("{}", message);
	}

	public void e(Throwable throwable) {
		e(ErrorUtils.getErrorStack(throwable));
	}

	public void e(String format, Object... args) {
		logger.error(newF(format), args);
	}
}
