/*
 * Callbacks that HsmsManager delivers for link up or down, sent and received messages, T3 timeouts
 * and log lines.
 */
package kr.tordetor.hsms;

import kr.tordetor.hsms.format.SFMessage;

public interface HsmsListener {
	public void onHsmsContd(HsmsConfig config);

	public void onHsmsDiscontd(HsmsConfig config);

	public void onHsmsTimeout3(SFMessage msg);

	public void onHsmsSent(SFMessage msg);

	public void onHsmsRecd(SFMessage msg);

	public void onHsmsRecdUnk(SFMessage msg);

	public void onHsmsLog(HsmsConfig config, String log);
}
