/*
 * Makes the pump loop break, ending that thread after disconnect.
 */
package kr.tordetor.hsms;

class HsmsQoStop extends HsmsQo { }
