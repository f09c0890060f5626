package kr.tordetor.plc;

/**
 * Commands of the send queue besides reads and writes.
 */
public enum QueueCmd {
	CHECK_CHGD
}
