/*
 * Configures Logback through the SLF4J factory. It exposes the global LoggerContext, looks up
 * loggers in it, changes the root level and attaches rolling file appenders. addFileAppender reads
 * its settings from a LogbackFile and builds the parts in a fixed order: the encoder is started
 * first, then the time-based policy is linked to its appender and started, and only then is the
 * appender given both, started and added to the logger. The cast in getRootCtx only holds while
 * Logback is the SLF4J binding.
 */
package kr.tordetor.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import org.slf4j.LoggerFactory;

/**
 * LogbackUtils
 */
public class LogUtils {

	final static String DEF_PATTERN = "%d{MM-dd HH:mm:ss.SSS} %-5p %-10t %m%n";

	/**
	 * @return root context
	 */
	public static LoggerContext getRootCtx() {
		// Throws ClassCastException if SLF4J is bound to a different backend.
		return (LoggerContext) LoggerFactory.getILoggerFactory();
	}

	/**
	 * @param name
	 */
	public static LoggerContext getCtx(String name) {
		// A fresh context that is not registered with the SLF4J factory; loggers fetched through
		// getLogger still come from the root context.
		LoggerContext lc = new LoggerContext();
		lc.setName(name);
		return lc;
	}

	/**
	 * @return root logger
	 */
	public static ch.qos.logback.classic.Logger getLogger() {
		return getRootCtx().getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
	}

	/**
	 * @param name
	 */
	public static ch.qos.logback.classic.Logger getLogger(String name) {
		return getRootCtx().getLogger(name);
	}

	/**
	 * loggerName = Logger.ROOT_LOGGER_NAME
	 * 
	 * ex) chgLevel(Level.ERROR)
	 */
	public static void chgLevel(Level level) {
		// Sets the root logger's level; child loggers without a level of their own inherit it.
		getLogger().setLevel(level);
	}

	static Encoder getDefEncoder(String pattern) {
		PatternLayoutEncoderBase<ILoggingEvent> e = new PatternLayoutEncoder();
		e.setPattern(pattern);
		return e;
	}

	public static void addFileAppender(LogbackFile lbfile) {
		// The chosen context is given only to the encoder, appender and policy; the logger below
		// is always looked up in the root context.
		LoggerContext context = lbfile.hasCtxName() ? getCtx(lbfile.getCtxName()) : getRootCtx();
		ch.qos.logback.classic.Logger logger = lbfile.hasLoggerName() ? getLogger(lbfile.getLoggerName()) : getLogger();
		// With additivity false, events handled by this logger no longer also reach its ancestors'
		// appenders.
		logger.setAdditive(lbfile.isAdditive());

		Encoder e = getDefEncoder(lbfile.getPattern());
		e.setContext(context);
		e.start();

		RollingFileAppender<ILoggingEvent> rfa = new RollingFileAppender<ILoggingEvent>();
		rfa.setContext(context);
		rfa.setName(lbfile.getName());
		rfa.setPrudent(lbfile.isPrudent());

		TimeBasedRollingPolicy<ILoggingEvent> pol = new TimeBasedRollingPolicy<ILoggingEvent>();
		pol.setContext(context);
		// Number of rolled periods kept; LogbackFile defaults it to 30.
		pol.setMaxHistory(lbfile.getMaxHistory());
		pol.setFileNamePattern(lbfile.getFileNamePattern());
		// setParent lets the policy see its appender's file; the policy is started before it is
		// handed to the appender.
		pol.setParent(rfa);
		pol.start();

		rfa.setRollingPolicy(pol);
		rfa.setEncoder(e);
		rfa.start();

		logger.addAppender(rfa);
	}
}
