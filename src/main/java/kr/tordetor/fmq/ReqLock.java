/*
 * Pairs a Condition from a shared ReentrantLock with a result slot. The slot starts as a message
 * flagged as a timeout, so a waiter that wakes before setMessage is called sees isTimeout true.
 */
package kr.tordetor.fmq;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class ReqLock {
	
	MQMessage message = new MQMessage();
	
	Condition condition;

	private ReqLock(){
		message.setTimeout(true);
	}
	
	static ReqLock newInstance(ReentrantLock lock){
		ReqLock me = new ReqLock();
		me.setCondition(lock.newCondition());
		return me;
	} 
	
	MQMessage getMessage(){
		return message;
	}
	
	Condition getCondition(){
		return condition;
	}

	private void setCondition(Condition condition){
		this.condition = condition;
	}
	
	void setMessage(MQMessage mm){
		message = mm;
	}
	
}
