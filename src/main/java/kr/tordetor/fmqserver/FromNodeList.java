/*
 * Groups the nodes of one sender name by receive mode and fans each message out to them. Every
 * default and monitor node gets the message, only the newest queue node gets it, and balance nodes
 * take turns. The queued and balanced flags on a message keep it from being queued or balanced
 * twice, so an already flagged message reaches only default and monitor nodes. Node counts and
 * message totals cover default, queue and balance nodes, not monitors.
 */
package kr.tordetor.fmqserver;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kr.tordetor.Ftil;
import kr.tordetor.fmq.MQConfig;
import kr.tordetor.utils.LamUtils;

/*
 * Nodes list per from
 */
class FromNodeList {
	private List<MQNode> defaults = LamUtils.newList();
	private List<MQNode> queues = LamUtils.newList();
	private List<MQNode> balances = LamUtils.newList();
	private List<MQNode> monitors = LamUtils.newList();
	/**
	 * Round-robin position among the balance nodes, taken modulo the list size.
	 */
	private int rollIdx;

	void enqueClients(Message msg) {
		publish(msg);
		queue(msg);
		balance(msg);
		monitor(msg);
	}

	private List<MQNode> getAllNodes() {
		return Stream.of(getDefNodes(), getQueueNodes(), getBalNodes())
					 .flatMap(Collection::stream).collect(Collectors.toList());
	}

	List<MQNode> getDefNodes() { return defaults; }
	List<MQNode> getQueueNodes() { return queues; }
	List<MQNode> getBalNodes() { return balances; }
	List<MQNode> getMonitors() { return monitors; }

	/**
	 * A node whose mode matches none of the four cases is not stored.
	 */
	synchronized void addNode(MQNode node) {
		switch(node.getMode()) {
			case Default:	getDefNodes().add(node); break;
			case Queue:		getQueueNodes().add(node); break;
			case Balance:	getBalNodes().add(node); break;
			case Monitor:	getMonitors().add(node); break;
			default: break;
		}
	}

	/**
	 * Removes the node from all four lists, so the caller need not know its mode.
	 */
	synchronized void removeNode(MQNode node) {
		getDefNodes().remove(node);
		getQueueNodes().remove(node);
		getBalNodes().remove(node);
		getMonitors().remove(node);
	}

	long getMsgCount() {
		return getAllNodes().stream().mapToLong(x->x.getMsgCount()).sum();
	}

	private void publish(Message msg) {
		for(MQNode node : getDefNodes()) node.enqToClient(msg);
	}

	private void monitor(Message msg) {
		for(MQNode node : getMonitors()) node.enqToClient(msg);
	}

	private void queue(Message msg) {
		if(msg.aldyQueued()) return;
		if(getQueueNodes().isEmpty()) return;

		// The newest queue node, the last one added, receives every queued message.
		MQNode node = LamUtils.last(queues);
		msg.chgQueued();
		node.enqToClient(msg);
	}

	private void balance(Message msg) {
		if(msg.aldyBalanced()) return;
		if(getBalNodes().isEmpty()) return;

		msg.chgBalanced();
		getNextBalNode().enqToClient(msg);
	}

	private MQNode getNextBalNode() {
		try{
			// With 3 balance nodes, rollIdx 0, 1, 2, 3 picks indices 0, 1, 2, 0. After the get, a
			// counter past 32767 starts again at 0.
			return getBalNodes().get(rollIdx++ % getBalNodes().size());
		}finally{
			if(rollIdx>Short.MAX_VALUE) rollIdx=0;
		}
	}

	String http() {
		// Status-page text: the node count, then a mode:size pair for each non-empty list, then
		// the message count in parentheses. For example, 2 default nodes and 1 queue node give a
		// line that starts with 3 and holds two pairs.
		String v = String.valueOf(getNodeCount());

		if(!getDefNodes().isEmpty())	v += Ftil.fff(" %s:%s", MQConfig.RcvMode.Default, getDefNodes().size());
		if(!getQueueNodes().isEmpty())	v += Ftil.fff(" %s:%s", MQConfig.RcvMode.Queue, getQueueNodes().size());
		if(!getBalNodes().isEmpty())	v += Ftil.fff(" %s:%s", MQConfig.RcvMode.Balance, getBalNodes().size());
		if(!getMonitors().isEmpty())	v += Ftil.fff(" %s:%s", MQConfig.RcvMode.Monitor, getMonitors().size());
		v += Ftil.fff(" (%d)", getMsgCount());

		return v;
	}

	int getNodeCount() { return getAllNodes().size(); }
}
