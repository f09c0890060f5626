/*
 * Keeps connected nodes in three lists by receive mode and routes messages to them. Default nodes
 * all get each published message. A queued message goes only to the most recently added queue
 * node. A balanced message goes to one balance node, picked round-robin. Flags on the message stop
 * it being queued or balanced twice. Adding and removing nodes lock on the shared lock object.
 */
package kr.tordetor.fmqserver;

import java.util.List;

import kr.tordetor.Ftil;
import kr.tordetor.fmq.MQConfig;
import kr.tordetor.utils.LamUtils;

class MQNodeList {
	
	private List<MQNode> lldef = LamUtils.newList();
	private List<MQNode> llqueue = LamUtils.newList();
	private List<MQNode> llbalc = LamUtils.newList();
	
	/**
	 * Unlike queue and balance, this sends the message to every node in all three lists.
	 */
	void enqueCommChgd(Message msg) {
		publish(msg);
		for (MQNode iter : getQueueNodes()) {
			iter.enqToClient(msg);
		}
		for (MQNode iter : getBalcNodes()) {
			iter.enqToClient(msg);
		}
	}
	
	List<MQNode> getDefNodes() {return lldef;}
	List<MQNode> getQueueNodes() {return llqueue;}
	List<MQNode> getBalcNodes() {return llbalc;}

	final Object lock = new Object();
	private int rollIdx;
	
	void addNode(MQNode node) {
		synchronized (lock) {
			switch (node.getMode()) {
				case Default: lldef.add(node); break;
				case Queue: llqueue.add(node); break;
				case Balance: llbalc.add(node); break;
				// A node with any other mode is not stored, so it never receives messages.
				default: break;
			}
		}
	}
	
	void removeNode(MQNode node) {
		synchronized (lock) {
			lldef.remove(node);
			llqueue.remove(node);
			llbalc.remove(node);
		}
	}
	
	long getMsgCount() {
		long l = 0;
		for (MQNode iter : getDefNodes()) {l += iter.getMsgCount();}
		for (MQNode iter : getQueueNodes()) {l += iter.getMsgCount();}
		for (MQNode iter : getBalcNodes()) {l += iter.getMsgCount();}
		return l;
	}
		
	public void publish(Message msg) {
		for (MQNode node : lldef) node.enqToClient(msg);
	}
	
	public void queue(Message msg) {
		// The flag is set only when a queue node exists, so with none the message can still be
		// queued later.
		if (msg.aldyQueued()) {return;}
		if (llqueue.size() > 0) {
			MQNode node = LamUtils.last(llqueue);
			msg.chgQueued();
			node.enqToClient(msg);
		}	
	}
	
	public void balance(Message msg) {
		if (msg.aldyBalanced()) {return;}
		if (llbalc.size() > 0) {
			msg.chgBalanced();
			getBalanceNode().enqToClient(msg);
		}
	}
	
	// round-robin over the balance nodes
	private MQNode getBalanceNode() {
		try {
			// For example, with 3 balance nodes and rollIdx 4, node 1 is chosen and rollIdx
			// becomes 5.
			return llbalc.get(rollIdx++ % llbalc.size());
		}
		finally {
			// Resetting after Short.MAX_VALUE keeps the counter from overflowing.
			if (rollIdx > Short.MAX_VALUE) rollIdx = 0; 
		}
	}
		
	String http() {
		String v = String.valueOf(getNodeCount());
		// Builds the total node count, then the size of each non-empty mode list, then the total
		// message count in parentheses.
		if (lldef.size() > 0) v += Ftil.fff(" %s:%s", MQConfig.RcvMode.Default, lldef.size());
		if (llqueue.size() > 0) v += Ftil.fff(" %s:%s", MQConfig.RcvMode.Queue, llqueue.size());
		if (llbalc.size() > 0) v += Ftil.fff(" %s:%s", MQConfig.RcvMode.Balance, llbalc.size());
		v += Ftil.fff(" (%d)", getMsgCount());
		return v;
	}
	
	int getNodeCount() {return lldef.size() + llqueue.size() + llbalc.size();}
	
}
