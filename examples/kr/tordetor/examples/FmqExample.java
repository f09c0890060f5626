/*
 * Starts an MQ client from command-line arguments, prints every listener callback, and can
 * exchange messages with a named peer. main fills the client's config and sets the listener before
 * init, because init asserts that a name and a listener are set and refuses a second call.
 * init(false) returns only once connected. talk then sends, and main parks on its own thread.
 * Callbacks run on the client's threads, so their output can interleave with talk's.
 */
package kr.tordetor.examples;

import java.util.Date;

import kr.tordetor.fmq.MQClient;
import kr.tordetor.fmq.MQConfig;
import kr.tordetor.fmq.MQListener;
import kr.tordetor.fmq.MQMessage;

/**
 * FMQ client example: FmqExample name mode host[;host...][:port] [peerName]
 * <p>
 * Prints every listener event and answers every request. Given a peer, it sends a field message,
 * a text value, a serialized object and one request, then prints the reply or the timeout.
 */
public class FmqExample implements MQListener {
	private final MQClient client = new MQClient();

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: FmqExample name Default|Queue|Balance|Monitor host[;host...][:port] [peerName]");
			return;
		}
		FmqExample ex = new FmqExample();
		MQConfig cfg = ex.client.getConfig();
		cfg.setMyName(args[0]);
		// valueOf throws IllegalArgumentException for a mode not spelled exactly like an enum
		// constant.
		cfg.setRcvMode(MQConfig.RcvMode.valueOf(args[1]));
		// The last colon splits off the port: "a;b:7000" gives hosts "a;b" and port 7000, while no
		// colon keeps the config's port.
		int colon = args[2].lastIndexOf(':');
		cfg.setIpAddress(colon < 0 ? args[2] : args[2].substring(0, colon));
		if (colon >= 0) cfg.setPort(Integer.parseInt(args[2].substring(colon + 1)));
		cfg.setHeartbeat(5);
		ex.client.setMQListener(ex);
		// false makes init poll until the socket connects, so talk's sends are not reported as
		// send failures for lack of a connection.
		ex.client.init(false);
		if (args.length > 3) ex.talk(args[3]);
		// Joining the current thread never returns, which keeps the process alive for the client
		// threads.
		Thread.currentThread().join();
	}

	private void talk(String peer) throws InterruptedException {
		Thread.sleep(500);
		MQMessage fields = new MQMessage();
		fields.setToName(peer);
		fields.addField("lot", "L001");
		fields.addField("qty", 25);
		client.send(fields);

		MQMessage text = new MQMessage();
		text.setToName(peer);
		text.setValue("hello " + peer);
		client.send(text);

		MQMessage obj = new MQMessage();
		obj.setToName(peer);
		obj.serialize(new Date(0));
		client.send(obj);

		MQMessage req = new MQMessage();
		req.setToName(peer);
		req.setValue("what time is it?");
		// Blocks up to 3000 ms. On timeout rep is not a reply, so isTimeout is checked before its
		// value is read.
		MQMessage rep = client.request(req, 3000);
		System.out.println(rep.isTimeout() ? "request timed out" : "reply: " + rep.getValue());
	}

	@Override
	public void onMQRecd(MQMessage message) {
		System.out.println("recd " + message.getContentString() + (message.isRequest() ? " (request)" : ""));
		// reply asserts against Monitor mode, so requests seen there are only printed.
		if (message.isRequest() && client.getConfig().getRcvMode() != MQConfig.RcvMode.Monitor) {
			MQMessage rep = new MQMessage();
			rep.setValue("it is " + new Date());
			// Passing the received request carries its reqName over, which is what wakes the
			// requester's waiting request.
			client.reply(message, rep);
		}
	}

	@Override
	public void onMQSent(MQMessage message) {
		System.out.println("sent " + message);
	}

	@Override
	public void onMQSendFail(MQMessage message) {
		System.out.println("send fail " + message);
	}

	@Override
	public void onMQTimeout(MQMessage message) {
		System.out.println("timeout " + message);
	}

	@Override
	public void onMQCommChgd(String partnerName, String clientId, boolean contd) {
		System.out.println("comm " + partnerName + " " + clientId + " " + contd);
	}

	@Override
	public void onMQActiveChgd(boolean active) {
		System.out.println("active " + active);
	}

	@Override
	public void onMQContd(MQConfig mqConfig) {
		System.out.println("contd " + mqConfig);
	}

	@Override
	public void onMQDiscontd(MQConfig mqConfig) {
		System.out.println("discontd " + mqConfig);
	}
}
