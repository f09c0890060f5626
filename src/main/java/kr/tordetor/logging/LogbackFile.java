package kr.tordetor.logging;

import kr.tordetor.Fojo;

/**
 * Settings read by LogUtils.addFileAppender. A null ctxName means the SLF4J root context, and a
 * null loggerName means the root logger.
 */
public class LogbackFile extends Fojo {

	private static final long serialVersionUID = 1L;

	private String ctxName = null, loggerName = null;

	private String name = null;

	/**
	 * There is no default. The value goes straight to TimeBasedRollingPolicy, which needs a %d
	 * date token in it.
	 */
	private String fileNamePattern = null;

	private String pattern = LogUtils.DEF_PATTERN;

	/**
	 * Counts rollover periods, not files. With a daily pattern, 30 keeps about 30 days.
	 */
	private int maxHistory = 30;

	/**
	 * When true, events also reach the appenders of ancestor loggers. On the root logger this has
	 * no effect.
	 */
	private boolean additive = true;

	private boolean prudent = false;

	/**
	 * @return the ctxName
	 */
	public String getCtxName() {
		return ctxName;
	}

	/**
	 * default : null
	 * 
	 * @param ctxName
	 *            the ctxName to set
	 */
	public void setCtxName(String ctxName) {
		this.ctxName = ctxName;
	}

	/**
	 * @return the loggerName
	 */
	public String getLoggerName() {
		return loggerName;
	}

	/**
	 * default : null (root logger)
	 * 
	 * @param loggerName
	 *            the loggerName to set
	 */
	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the fileNamePattern
	 */
	public String getFileNamePattern() {
		return fileNamePattern;
	}

	/**
	 * @param fileNamePattern
	 *            the fileNamePattern to set
	 */
	public void setFileNamePattern(String fileNamePattern) {
		this.fileNamePattern = fileNamePattern;
	}

	/**
	 * default : LogUtils.DEF_PATTERN
	 * 
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @param pattern
	 *            the pattern to set
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * default : 30
	 * 
	 * @return the maxHistory
	 */
	public int getMaxHistory() {
		return maxHistory;
	}

	/**
	 * @param maxHistory
	 *            the maxHistory to set
	 */
	public void setMaxHistory(int maxHistory) {
		this.maxHistory = maxHistory;
	}

	/**
	 * default : true
	 * 
	 * @return the additive
	 */
	public boolean isAdditive() {
		return additive;
	}

	/**
	 * @param additive
	 *            the additive to set
	 */
	public void setAdditive(boolean additive) {
		this.additive = additive;
	}

	/**
	 * default : false
	 * 
	 * @return the prudent
	 */
	public boolean isPrudent() {
		return prudent;
	}

	/**
	 * @param prudent
	 *            the prudent to set
	 */
	public void setPrudent(boolean prudent) {
		this.prudent = prudent;
	}

	boolean hasCtxName() {
		// Presence is tested only against null, so an empty string counts as a name.
		return null != getCtxName();
	}

	boolean hasLoggerName() {
		return null != getLoggerName();
	}

	/**
	 * not used
	 */
	boolean hasName() {
		return null != getName();
	}
}
