/*
 * Carries a library-matched or abort message for onHsmsRecd.
 */
package kr.tordetor.hsms;

class HsmsQoRecd extends HsmsQo {
	HsmsQoRecd(Object msg) { super(msg); }
}
