/*
 * Queued after encoding and before the write, for onHsmsSent.
 */
package kr.tordetor.hsms;

import kr.tordetor.hsms.format.SFMessage;

class HsmsQoSent extends HsmsQo {
	HsmsQoSent(SFMessage msg) { super(msg); }
}
