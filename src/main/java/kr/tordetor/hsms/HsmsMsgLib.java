/*
 * Holds message definitions read from an XML file and uses them to name, classify and auto-reply
 * to received messages. Definitions are indexed three ways: by name for getMsg, by stream/function
 * for matching, and as auto-reply templates. Lookups hand out clones, so callers never modify a
 * stored definition.
 */
package kr.tordetor.hsms;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.tordetor.hsms.format.SFMessage;
import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.FileUtils;
import kr.tordetor.utils.JdomUtils;

import org.jdom.Document;
import org.jdom.Element;

public class HsmsMsgLib {
	private static Logger logger = Logger.getLogger();

	private Map<String, SFMessage> msgs = new ConcurrentHashMap<String, SFMessage>();

	/**
	 * autoReps holds one auto-reply template per stream/function, the first one read. sxfies holds
	 * every definition per stream/function in file order.
	 */
	private Map<String, SFMessage> autoReps = new ConcurrentHashMap<String, SFMessage>();
	private Map<String, CopyOnWriteArrayList<SFMessage>> sxfies = new ConcurrentHashMap<String, CopyOnWriteArrayList<SFMessage>>();

	protected void clearMsgs() {
		msgs.clear();
		autoReps.clear();
		sxfies.clear();
	}
	protected Map<String, SFMessage> getMsgs() { return msgs; }

	/**
	 * The clone takes the received primary's device id, id and system byte, so the reply pairs
	 * with that primary.
	 */
	protected SFMessage getAutoReplyCloneMsg(SFMessage recd) {
		String s = recd.getSxfyRsp();
		SFMessage msg = getAutoReplies().get(s);

		SFMessage clone = (SFMessage)msg.clone();
		clone.setDeviceId(recd.getDeviceId());
		clone.setId(recd.getId());
		clone.setSystembyte(recd.getSystembyte());

		return clone;
	}

	boolean hasAutoReply(SFMessage msg) {
		if (msg.isSecondary()) return false;
		return getAutoReplies().containsKey(msg.getSxfyRsp());
	}

	protected Map<String, SFMessage> getAutoReplies() { return autoReps; }

	/**
	 * Tries the definitions for the stream/function in order. The first match copies its names
	 * into recd and sets code 0; each non-match is added to recd's comparison list. No definitions
	 * gives code 0x05.
	 */
	protected boolean findWellKnownMsg(SFMessage recd) {
		if (!sxfies.containsKey(recd.getSxFx())) {
			recd.setUnkCode(0x05);
			logger.w("Unknown stream/function %s", recd.logFormat());
			return false;
		}

		List<SFMessage> ll = sxfies.get(recd.getSxFx());
		for (SFMessage iter : ll) {
			SFMessage clone = (SFMessage)iter.clone();
			if (clone.isWellKnown(recd)) {
				clone.copyNames(recd);
				recd.setUnkCode(0x00);
				return true;
			} else {
				recd.getCompList().add(clone);
			}
		}

		// After all definitions miss, a code still at 0 becomes 0x07.
		if (recd.getUnkCode() == 0x00) {
			recd.setUnkCode(0x07);
		}

		return false;
	}

	protected void addDefinedMsg(SFMessage msg) {
		msgs.put(msg.getName(), msg);

		if (msg.isAutoreply()) {
			String sxFy = msg.getSxFx();
			if (!getAutoReplies().containsKey(sxFy)) {
				getAutoReplies().put(msg.getSxFx(), msg);
			}
		}

		if (!sxfies.containsKey(msg.getSxFx())) {
			sxfies.put(msg.getSxFx(), new CopyOnWriteArrayList<SFMessage>());
		}

		sxfies.get(msg.getSxFx()).add(msg);
	}

	/**
	 * Each child of the root element becomes one definition; any read or parse error goes to
	 * Assert.fail.
	 */
	public void readDefinedMsg(String path) {
		Assert.notNull(path, "*.sfm path is null");
		Assert.isTrue(FileUtils.isExist(path), "%s not exist", path);

		try {
			Document doc = JdomUtils.loadFile(path);
			Element root = doc.getRootElement();

			for (int i = 0; i < root.getChildren().size(); i++) {
				Element el = (Element)root.getChildren().get(i);

				SFMessage msg = new SFMessage();
				msg.fromLibrary(el);
				addDefinedMsg(msg);
			}
		} catch(Exception e) {
			Assert.fail(e);
		}
	}

	/**
	 * Fails when nothing is loaded or the name is unknown.
	 */
	public SFMessage getMsg(String msgName) {
		Assert.isFalse(getMsgs().isEmpty(), "SFM not loaded");
		Assert.isTrue(getMsgs().containsKey(msgName), "%s not exist", msgName);

		return (SFMessage)getMsgs().get(msgName).clone();
	}
}
