/*
 * The callbacks a client reports to: received, sent, failed and timed-out messages, partner
 * connection changes, active-state changes, and server connect and disconnect.
 */
package kr.tordetor.fmq;

public interface MQListener{

	void onMQRecd(MQMessage message);

	void onMQSent(MQMessage message);

	void onMQSendFail(MQMessage message);

	void onMQTimeout(MQMessage message);
	
	void onMQCommChgd(String partnerName, String clientId, boolean contd);
	
	void onMQActiveChgd(boolean active);
	
	void onMQContd(MQConfig mqConfig);
	
	void onMQDiscontd(MQConfig mqConfig);

}
