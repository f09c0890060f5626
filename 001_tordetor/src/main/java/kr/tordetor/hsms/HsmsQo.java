/*
 * Base for queue events that carry one payload, which the manager's queue thread reads back and
 * casts by the event's subclass; the payload stays null when built with no argument.
 */
package kr.tordetor.hsms;

abstract class HsmsQo {

	private Object arg1;

	HsmsQo() {
	}

	HsmsQo(Object arg1) {
		this.arg1 = arg1;
	}

	Object getArg1() {
		return arg1;
	}
}
