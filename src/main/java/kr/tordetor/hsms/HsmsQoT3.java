/*
 * Carries the primary whose T3 expired, for onHsmsTimeout3.
 */
package kr.tordetor.hsms;

import kr.tordetor.hsms.format.SFMessage;

class HsmsQoT3 extends HsmsQo {
	HsmsQoT3(SFMessage msg) { super(msg); }
}
