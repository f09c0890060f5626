/*
 * Queue item with one untyped argument; the subclass decides which getter's cast applies.
 */
package kr.tordetor.hsms;

import kr.tordetor.hsms.format.SFMessage;

abstract class HsmsQo {
	HsmsQo() {}
	HsmsQo(Object arg1) { this.arg1 = arg1; }

	private Object arg1;

	String getString() { return (String)arg1; }
	SFMessage getMsg() { return (SFMessage)arg1; }
}
