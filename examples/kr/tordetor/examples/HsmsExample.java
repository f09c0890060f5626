package kr.tordetor.examples;

import kr.tordetor.hsms.HsmsConfig;
import kr.tordetor.hsms.HsmsListener;
import kr.tordetor.hsms.HsmsManager;
import kr.tordetor.hsms.format.SFMessage;

/**
 * HSMS example: HsmsExample [port] [sfm path]
 * <p>
 * A passive manager (the equipment side) and an active one (the host side) on a loopback port,
 * both loading the same .sfm library: select, an auto reply, a reqReply, an unknown message, a T3
 * timeout and disconnect.
 */
public class HsmsExample {

	static HsmsManager open(String id, int port, String sfm, boolean active) {
		HsmsManager m = new HsmsManager();
		HsmsConfig cfg = m.getConfig();
		cfg.setID(id);
		cfg.setPort(port);
		cfg.setT3(2);
		cfg.setT5(1);
		m.readMsgLibrary(sfm);
		m.setHsmsListener(new HsmsListener() {
			public void onHsmsContd(HsmsConfig c) { System.out.println(id + " contd " + c); }
			public void onHsmsDiscontd(HsmsConfig c) { System.out.println(id + " discontd"); }
			public void onHsmsTimeout3(SFMessage msg) { System.out.println(id + " T3 timeout " + msg.logHeader()); }
			public void onHsmsSent(SFMessage msg) { System.out.println(id + " sent " + msg.logHeader()); }
			public void onHsmsLog(HsmsConfig c, String log) { System.out.println(id + " log " + log); }
			public void onHsmsRecdUnk(SFMessage msg) {
				System.out.println(id + " recd unknown, code " + msg.getUnkCode() + " " + msg.logFormat());
			}
			public void onHsmsRecd(SFMessage msg) {
				System.out.println(id + " recd " + msg.logFormat());
				// the equipment answers the status request itself
				if (msg.getSxFx().equals("S1F3")) {
					SFMessage rep = m.getMessage("StatusData");
					rep.getItem("TEMP").setValue("36.5");
					rep.getItem("DOOR").setValue("true");
					rep.setSystembyte(msg.getSystembyte());
					m.send(rep);
				}
			}
		});
		m.connect(active);
		return m;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		String sfm = args.length > 1 ? args[1] : "examples/hsms-demo.sfm";
		HsmsManager eq = open("EQ", port, sfm, false);
		Thread.sleep(300);
		HsmsManager host = open("HOST", port, sfm, true);
		while (!host.isConnected()) Thread.sleep(100);
		Thread.sleep(500);

		host.send(host.getMessage("AreYouThere"));
		Thread.sleep(500);

		SFMessage req = host.getMessage("StatusRequest");
		req.setCorrelation("lot-42");
		SFMessage rep = host.reqReply(req, 3000);
		System.out.println("reqReply answer, correlation " + rep.getCorrelation() + ", TEMP " + rep.getItem("TEMP").getValue()
				+ ", DOOR " + rep.getItem("DOOR").getValue());

		host.send(new SFMessage(9, 99, false));
		Thread.sleep(500);

		host.send(host.getMessage("RemoteCommand"));
		Thread.sleep(3000);

		host.disconnect();
		eq.disconnect();
		System.exit(0);
	}
}
