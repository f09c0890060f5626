/*
 * Maps each message kind to the single byte stored at offset 0 of a message frame, and maps that
 * byte back to a kind. Every constant overrides toByte with its own code. fromByte hands off to
 * What, which tests the byte against each code in turn and returns UNKNOWN when none matches. The
 * predicates group the kinds that the server's dispatch code checks.
 */
package kr.tordetor.fmq;

public enum MsgKind{

	UNKNOWN{
		@Override
		public byte toByte() { return (byte) 0xff; }
	},
	DATA{
		@Override
		public byte toByte() { return 0; }
	},
	REQUEST{
		@Override
		public byte toByte() { return 10; }
	},
	REPLY{
		@Override
		public byte toByte() { return 12; }
	},
	REMOVE_REQ{
		@Override
		public byte toByte() { return 13; }
	},
	//---------------- System Messages
	LEARNING{
		@Override
		public byte toByte() { return 20; }
	},
	HEART_BEAT{
		@Override
		public byte toByte() { return 21; }
	},
	HEART_BEAT_REP{
		@Override
		public byte toByte() { return 22; }
	},
	COMM_STATE{
		@Override
		public byte toByte() { return 23; }
	},
	COMM_STATE_TRUE{
		@Override
		public byte toByte() { return 24; }
	},
	COMM_STATE_FALSE{
		@Override
		public byte toByte() { return 25; }
	},
	ACTIVE_STATE{
		@Override
		public byte toByte() { return 31; }
	},
	ACTIVE_STATE_TRUE{
		@Override
		public byte toByte() { return 33; }
	},
	ACTIVE_STATE_FALSE{
		@Override
		public byte toByte() { return 34; }
	},
	WITHDRAW{
		// Code 32 sits between ACTIVE_STATE (31) and ACTIVE_STATE_TRUE (33), so codes do not
		// follow declaration order. A new code must differ from all others because What returns
		// the first match.
		@Override
		public byte toByte() { return 32; }
	},
	CLUSTER_HB{
		@Override
		public byte toByte() { return 41; }
	};
	
	
	/**
	 * Every constant overrides this, so the base value is never used; it happens to equal DATA's
	 * code.
	 */
	public byte toByte() { return 0; }
	
	
	public static MsgKind fromByte(byte b){
		return What(b);
	}

	public boolean isCommTrue() { return this == COMM_STATE_TRUE; }

	public boolean isActiveTrue() { return this == ACTIVE_STATE_TRUE; }

	/**
	 * The plain ACTIVE_STATE kind (31) is not included here.
	 */
	public boolean isActiveState() { return this == ACTIVE_STATE_TRUE || this == ACTIVE_STATE_FALSE; }

	public boolean isDataReqRep() { return this == DATA || this == REQUEST || this == REPLY; }

	public boolean isHbeatReq() { return this == HEART_BEAT; }

	public boolean isLearn() { return this == LEARNING; }

	/**
	 * A linear search in declaration order: for example, byte 33 fails eleven tests and returns
	 * ACTIVE_STATE_TRUE at the twelfth.
	 */
	public static MsgKind What(byte b){
		if(b==DATA.toByte())
			return DATA;
		if(b==REQUEST.toByte())
			return REQUEST;
		if(b==REPLY.toByte())
			return REPLY;
		if(b==REMOVE_REQ.toByte())
			return REMOVE_REQ;
		if(b==LEARNING.toByte())
			return LEARNING;
		if(b==HEART_BEAT.toByte())
			return HEART_BEAT;
		if(b==HEART_BEAT_REP.toByte())
			return HEART_BEAT_REP;
		if(b==COMM_STATE.toByte())
			return COMM_STATE;
		if(b==COMM_STATE_TRUE.toByte())
			return COMM_STATE_TRUE;
		if(b==COMM_STATE_FALSE.toByte())
			return COMM_STATE_FALSE;
		if(b==ACTIVE_STATE.toByte())
			return ACTIVE_STATE;
		if(b==ACTIVE_STATE_TRUE.toByte())
			return ACTIVE_STATE_TRUE;
		if(b==ACTIVE_STATE_FALSE.toByte())
			return ACTIVE_STATE_FALSE;
		if(b==WITHDRAW.toByte())
			return WITHDRAW;
		if(b==CLUSTER_HB.toByte())
			return CLUSTER_HB;
		return UNKNOWN;
	}
}
