/*
 * Queued on TCP loss; the pump calls onHsmsDiscontd.
 */
package kr.tordetor.hsms;

class HsmsQoNotComm extends HsmsQo { }
