/*
 * Carries an unknown or device-mismatched message for onHsmsRecdUnk.
 */
package kr.tordetor.hsms;

class HsmsQoRecdUnk extends HsmsQo {
	HsmsQoRecdUnk(Object msg) { super(msg); }
}
