/*
 * Runs one HSMS link over TCP with four threads. A reader connects or listens, frames incoming
 * messages and routes each one. A writer drains the send queue. A link thread sends linktest
 * requests when the line is idle. A pump thread delivers every event to the HsmsListener in queue
 * order. The reader, writer and link threads share the thgroup and the inited flag, so disconnect
 * stops them together, while the pump ends only on a queued HsmsQoStop. Request/reply pairing, T3
 * timers and correlations are all keyed by the message system byte.
 */
package kr.tordetor.hsms;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kr.tordetor.Thread8;
import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.concurrent.Lockable;
import kr.tordetor.concurrent.ReqLatch;
import kr.tordetor.hsms.format.SFMessage;
import kr.tordetor.logging.Logger;
import kr.tordetor.quartz.TimerListener;
import kr.tordetor.quartz.TimerTemplate;
import kr.tordetor.socket.TcpConnector;
import kr.tordetor.socket.TcpLogListener;
import kr.tordetor.socket.TcpUtils;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ConstUtils;
import kr.tordetor.utils.LamUtils;

public class HsmsManager {
	private static Logger logger = Logger.getLogger();

	private HsmsListener listener;

	/**
	 * Filled by the reader, writer, T3 timer and TCP log callbacks and drained only by taskPump,
	 * so listener callbacks run one at a time in arrival order.
	 */
	private BoundQueue<HsmsQo> qEvent = new BoundQueue<HsmsQo>();

	/**
	 * Drained only by taskSend, so socket writes never interleave.
	 */
	private BoundQueue<SFMessage> qSend = new BoundQueue<SFMessage>();

	/**
	 * inited gates the send, link and read loops; thgroup holds those three threads so one
	 * interrupt reaches all of them.
	 */
	volatile boolean inited;
	volatile ThreadGroup thgroup = new ThreadGroup("hsms");

	/**
	 * Signalled for every received message; taskLink waits on it, so a linktest goes out only
	 * after a full quiet period.
	 */
	final Lockable lockLQ = new Lockable();

	private HsmsMsgLib hsmsMsgLib = new HsmsMsgLib();

	/**
	 * Keyed by system byte, with the sent primary as attachment.
	 */
	private TimerTemplate<Long, SFMessage> t3Timer;

	private HsmsConfig config = new HsmsConfig();

	/**
	 * Control requests draw system bytes from this separate counter, apart from the data counter
	 * that starts at 1.
	 */
	private static final long MAX_SYSTEMBYTE = 0x40000001;

	/**
	 * Next system byte for data primaries; reset to 1 whenever the TCP link drops.
	 */
	AtomicLong sysbyte = new AtomicLong(1);

	private final AtomicLong ctrlSysbyte = new AtomicLong(MAX_SYSTEMBYTE); // 1073741825

	private volatile TcpConnector tcp = new TcpConnector();

	TcpLogListener tcpLog = new TcpLogListener() {
		public void onLog(String s) { qEvent.enqueue(new HsmsQoLog(s)); };
	};
	
	//--------------
	// Construct
	//--------------
	private boolean active = true;
	/**
	 * On T3 expiry the timeout is queued for the listener and the stored correlation is dropped,
	 * so a late secondary arrives without one.
	 */
	public HsmsManager() {

		t3Timer = new TimerTemplate<Long, SFMessage>("HT3@" + hashCode());
		t3Timer.addTimerListeners(new TimerListener<Long, SFMessage>() {
			public void onTimeout(Long id, SFMessage attachment) {
				qEvent.enqueue(new HsmsQoT3(attachment));
				kvCorr.remove(attachment.getSystembyte());
			}
		});
	}
	private HsmsMsgLib getMsgLib() { return hsmsMsgLib; }

	//--------------
	// Configuration
	//--------------
	public HsmsConfig getConfig() { return config; }
	public void setConfig(HsmsConfig config) { this.config = config; }

	private HsmsListener getListener() { return listener; }
	public void setHsmsListener(HsmsListener listener) { this.listener = listener; }

	/**
	 * Clears first, so definitions from a previously read file do not survive.
	 */
	public void readMsgLibrary(String path) {
		getMsgLib().clearMsgs();
		getMsgLib().readDefinedMsg(path);

		logger.i("ID:%s path:%s readMsgLibrary", getConfig().getID(), path);
	}
	
	//---------------
	// Connection
	//---------------
	public synchronized void connect() { connect(true); }
	/**
	 * active true connects out and sends a select request; false listens and waits for the peer's
	 * select. Calling twice without disconnect, or before setHsmsListener, fails the asserts. The
	 * pump thread is left outside thgroup so it survives the interrupt and drains the queue up to
	 * HsmsQoStop.
	 */
	public synchronized void connect(boolean active) {
		this.active = active;
		Assert.isFalse(inited, "%s already running", getConfig().getID());
		Assert.notNull(getListener(), "%s HsmsListener not set", getConfig().getID());

		inited = true;
		// A reader left from before a disconnect finds its group replaced and ends, even though
		// inited is true again.
		thgroup = new ThreadGroup("hsms");
		Thread8.platform().name("HQ@" + getConfig().getID()).start(this::taskPump);
		Thread8.platform().group(thgroup).name("HW@" + getConfig().getID()).start(this::taskSend);
		Thread8.platform().group(thgroup).name("HR@" + getConfig().getID()).start(this::taskRead);
		Thread8.platform().group(thgroup).name("HL@" + getConfig().getID()).start(this::taskLink);
	}
	public boolean isConnected() { return tcp.isConnected(); }
	/**
	 * Clearing inited before closing and interrupting makes each loop exit instead of
	 * reconnecting. onHsmsDiscontd is called here on the caller's thread, apart from the pump.
	 */
	public synchronized void disconnect() {
		inited = false;
		queueLog("DISCONNECT REQUEST " + getConfig().getID());

		tcp.close();
		thgroup.interrupt();

		qEvent.enqueue(new HsmsQoStop());
		// Only the pending T3 timers end; the timer stays for a later connect.
		t3Timer.stopAll();
		getListener().onHsmsDiscontd(getConfig());
	}

	public SFMessage getMessage(String name) { return getMsgLib().getMsg(name); }
	/**
	 * Closes only the socket; threads, queues and counters are left to taskRead's loop.
	 */
	public void reconnect() {  TcpUtils.quietClose(tcp.getSocket()); }

	/**
	 * Latches of waiting reqReply calls, keyed by system byte; a matching secondary goes to its
	 * latch instead of the listener.
	 */
	private Map<Long, ReqLatch<SFMessage>> mapReQ = new ConcurrentHashMap<Long, ReqLatch<SFMessage>>(64);
	/**
	 * Blocks the caller until the secondary arrives or millis pass, returning null on timeout or
	 * interrupt. Example: with sysbyte at 5 the message gets 5, the latch is stored under 5, and a
	 * received secondary with system byte 5 wakes it.
	 */
	public SFMessage reqReply(SFMessage msg, int millis) {
		try {
			Assert.isFalse(msg.isSecondary(), "reqReply only primary %s", msg.logHeader());
			Assert.isTrue(msg.isWbit(), "reqReply need wbit %s", msg.logHeader());

			ReqLatch<SFMessage> req = new ReqLatch<SFMessage>(new SFMessage());
			// Assigned here, before send, because the latch must be registered under the final
			// system byte before any reply can arrive; send then keeps it since it is at least 1.
			if (!msg.isSecondary() && msg.getSystembyte() < 1) msg.setSystembyte(sysbyte.getAndIncrement());
			mapReQ.put(msg.getSystembyte(), req);
			send(msg);

			boolean waked = req.await(millis);
			SFMessage rsp = waked ? req.getValue() : null;
			if (waked) rsp.setId(getConfig().getID());

			return rsp;
		} catch(InterruptedException e) {
			logger.w(e.getMessage());
			return null;
		} finally {
			// Runs on every path, so a late reply to a timed-out request finds no latch and goes
			// to the listener.
			mapReQ.remove(msg.getSystembyte());
		}
	}

	/**
	 * Correlation objects of sent wait-bit primaries by system byte. Entries are removed when the
	 * secondary arrives or T3 expires, and cleared on TCP loss.
	 */
	Map<Long, Object> kvCorr = LamUtils.newMap(256);
	public void send(SFMessage msg) {
		if (msg.isControlMessage()) {
			// Only select and linktest requests get a fresh control system byte; the responses are
			// clones of the peer's request and keep its system byte.
			if (msg.getStype() == 0x01 || msg.getStype() == 0x05)
				msg.setSystembyte(ctrlSysbyte.getAndIncrement());
		} else {
			// A device id below 1 means unset and takes the configured one.
			if (msg.getDeviceId() < 1) msg.setDeviceId(config.getDeviceID());

			if (!msg.isSecondary() && msg.getSystembyte() < 1)
				msg.setSystembyte(sysbyte.getAndIncrement());

			if (msg.isWbit() && !msg.isSecondary() && msg.getCorrelation() != null)
				kvCorr.put(msg.getSystembyte(), msg.getCorrelation());
		}

		// Only queues; encoding, T3 start and the write happen in taskSend.
		qSend.enqueue(msg);
	}

	private void onMessageRecd(SFMessage recd) throws IOException {
		// Any incoming message counts as link activity and restarts the linktest wait.
		lockLQ.signal();

		if (recd.isControlMessage()) {
			queueLog(recd.logFormat());

			// Answers with a select response that reuses the request's system byte, then reports
			// the link as communicating.
			if (recd.isHsmsSelectReqMessage()) {
				SFMessage rep = (SFMessage)recd.clone();
				rep.setStype(0x02);
				send(rep);
				qEvent.enqueue(new HsmsQoComm());
			} else if (recd.isHsmsSelectRspMessage()) {
				qEvent.enqueue(new HsmsQoComm());
			} else if (recd.isHsmsLinkReqMessage()) {
				SFMessage rep = (SFMessage)recd.clone();
				rep.setStype(0x06);
				send(rep);
			} else if (recd.isHsmsLinkRspMessage()) {
				queueLog(recd.logFormat());
			} else {
				logger.w(recd.logFormat());
			}

			return;
		}

		if (recd.isSecondary()) {
			Object correlation = kvCorr.remove(recd.getSystembyte());
			if (correlation != null) recd.setCorrelation(correlation);
		}

		// A secondary ends T3 for the matching primary; the peer's own primaries count their system
		// bytes apart from ours.
		if (recd.isSecondary()) t3Timer.stop(recd.getSystembyte());

		// Decoded before the library lookup, which needs the body.
		recd.decoding();

		boolean well = getMsgLib().findWellKnownMsg(recd);

		//
		// Sync Work
		//
		ReqLatch<SFMessage> syncReq= recd.isSecondary() ? mapReQ.get(recd.getSystembyte()) : null;
		// A waiting reqReply takes the secondary here, skipping the listener queue and the
		// auto-reply.
		if (syncReq != null) {
			Assert.notNull(syncReq, "req %s already or confused subject name", recd.logHeader());
			syncReq.wakeWith(recd);
			return;
		}
		
		//
		// Async Work
		//		
		if (recd.getDeviceId() != getConfig().getDeviceID()) {
			// A device id mismatch takes precedence over a library match.
			recd.setUnkCode(0x01);
			String s = String.format("Mismatch DeviceID %s", recd.logFormat());
			queueLog(s);
			logger.w(s);
			qEvent.enqueue(new HsmsQoRecdUnk(recd));
		} else if (well || recd.isAbortMessage()) {
			qEvent.enqueue(new HsmsQoRecd(recd));
		} else {
			qEvent.enqueue(new HsmsQoRecdUnk(recd));
		}

		// Also runs for mismatched or unknown primaries.
		autoRepMsg(recd);
	}

	private void autoRepMsg(SFMessage recd) {
		if (recd.isWbit() && !recd.isSecondary() && getMsgLib().hasAutoReply(recd)) {
			send(getMsgLib().getAutoReplyCloneMsg(recd));
		}
	}

	/**
	 * The socket timeout is applied again on each new connection.
	 */
	private void onTcpContd() {
		tcp.setTimeout(getConfig().getSckTimeout());
		// In passive mode the peer must start the select.
		if(!active) return;

		SFMessage msg = new SFMessage();
		msg.setStype(0x01);
		send(msg);
	}

	private void queueLog(String log) { qEvent.enqueue(new HsmsQoLog(log)); }
	private void queueSent(SFMessage msg) { qEvent.enqueue(new HsmsQoSent(msg)); }
	/**
	 * Pending reqReply latches are dropped without waking, so callers wait out their own timeout
	 * and get null.
	 */
	private void onTcpDiscontd(IOException e) {
		qEvent.enqueue(new HsmsQoNotComm());

		t3Timer.stopAll();
		mapReQ.clear();
		// System bytes restart at 1 on the next connection.
		sysbyte.set(1);
		kvCorr.clear();
	}

	/**
	 * Runs until a HsmsQoStop is dequeued; a throwing callback is logged and the loop carries on
	 * with the next event.
	 */
	private void taskPump() {
		while (true) {
			try {
				HsmsQo obj = qEvent.dequeue();
				if (obj instanceof HsmsQoLog) {
					getListener().onHsmsLog(getConfig(), obj.getString());
				} else if (obj instanceof HsmsQoRecd) {
					SFMessage msg = obj.getMsg();
					msg.setId(getConfig().getID());
					getListener().onHsmsRecd(msg);
				} else if (obj instanceof HsmsQoRecdUnk) {
					SFMessage msg = obj.getMsg();
					msg.setId(getConfig().getID());
					getListener().onHsmsRecdUnk(msg);
				} else if (obj instanceof HsmsQoComm) {
					getListener().onHsmsContd(getConfig());
				} else if (obj instanceof HsmsQoNotComm) {
					getListener().onHsmsDiscontd(getConfig());
				} else if (obj instanceof HsmsQoSent) {
					SFMessage msg = obj.getMsg();
					msg.setId(getConfig().getID());
					getListener().onHsmsSent(msg);
				} else if (obj instanceof HsmsQoT3) {
					SFMessage msg = obj.getMsg();
					msg.setId(getConfig().getID());
					getListener().onHsmsTimeout3(msg);
				} else if (obj instanceof HsmsQoStop) {
					break;
				}
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}

	/**
	 * Ends when inited clears or when a later connect replaces thgroup.
	 */
	private void taskRead() {
		while (inited && Thread.currentThread().getThreadGroup() == thgroup) {
			try {
				if (!isConnected()) {
					tcpConnecting();
					continue;
				}

				// Reads a 4-byte big-endian length covering header and body. It must be at least
				// 10, the header size, and at most 10485760 bytes.
				int hsmsLength = tcp.readBeInt();
				if (hsmsLength < 10 || hsmsLength > 10 * 1024 * 1024)
					throw new IOException(String.format("Abnormal hsms length %d", hsmsLength));

				SFMessage m = readStream(hsmsLength);
				// A separate request ends the connection through the same IOException path as a
				// read error.
				if (m.isSeparateReqMessage()) {
					queueLog(m.logFormat());
					throw new IOException("Separate request message");
				}
				onMessageRecd(m);
			} catch (IOException e) {
				logger.w(e);

				// Notifies, closes, then waits T5 before the next loop iteration tries to connect
				// again.
				onTcpDiscontd(e);
				tcp.close();
				LockUtils.quietWait(getConfig().getT5() * ConstUtils.ONE_SECOND);
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}

	/**
	 * An interrupt from disconnect ends the loop; other failures are logged per message.
	 */
	private void taskSend() {
		while (inited) {
			try {
				SFMessage msg = qSend.dequeueThrow();

				// The message is dropped, not requeued.
				if (!tcp.isConnected()) {
					logger.w("%s not connected, send fail %s", getConfig(), msg.logFormat());
					continue;
				}

				msg.setReceive(false);
				if (msg.isControlMessage()) {
					queueLog(msg.logFormat());
				} else {
					msg.encode();
					// T3 starts and the sent event is queued before the bytes are written.
					startT3(msg);
					queueSent(msg);
				}

				byte[] bs = msg.makeHsmsBytesAll();
				tcp.write(bs);
			} catch (IOException e) {
				logger.e(e);
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}

	/**
	 * Waits getLinktest() times ONE_SECOND; if nothing was received and the link is up, it queues
	 * a linktest request.
	 */
	private void taskLink() {
		while (inited) {
			try {
				boolean awaked = lockLQ.await(getConfig().getLinktest() * ConstUtils.ONE_SECOND);
				if (awaked || !isConnected()) continue;

				SFMessage msg = new SFMessage();
				msg.setStype(0x05);
				send(msg);
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}

	/**
	 * One attempt per call; after a failure it waits T5 so taskRead does not spin.
	 */
	private void tcpConnecting() {
		tcp.setIpAddress(getConfig().getIpAddress());
		tcp.setPort(getConfig().getPort());
		if(active)
			tcp.tryConnect(tcpLog);
		else
			tcp.tryListen(tcpLog);

		if (tcp.isConnected()) {
			onTcpContd();
		} else {
			LockUtils.quietWait(getConfig().getT5() * ConstUtils.ONE_SECOND);
		}
	}
	/**
	 * The length prefix has already been consumed; this reads exactly len bytes and marks the
	 * message as received.
	 */
	private SFMessage readStream(int len) throws IOException {
		byte[] bs = tcp.read(len);

		SFMessage msg = new SFMessage();
		msg.setReceive(true);
		msg.allocateHsms(bs);
		return msg;
	}

	/**
	 * Only wait-bit data primaries are timed, keyed by system byte, so the matching secondary can
	 * stop the timer.
	 */
	private void startT3(SFMessage msg) {
		if (msg.isControlMessage()) return;
		if (msg.isSecondary() || !msg.isWbit()) return;

		t3Timer.startOnce(getConfig().getT3() * ConstUtils.ONE_SECOND, msg.getSystembyte(), msg);
	}
}
