/*
 * Queued on select request or response; the pump calls onHsmsContd.
 */
package kr.tordetor.hsms;

class HsmsQoComm extends HsmsQo { }
