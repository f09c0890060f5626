/*
 * Carries a log line that the pump passes to onHsmsLog.
 */
package kr.tordetor.hsms;

class HsmsQoLog extends HsmsQo {
	HsmsQoLog(String log) { super(log); }
}
