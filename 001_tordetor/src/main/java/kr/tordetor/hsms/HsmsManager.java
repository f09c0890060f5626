package kr.tordetor.hsms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.concurrent.Lockable;
import kr.tordetor.concurrent.ThreadUtils;
import kr.tordetor.hsms.format.SFMessage;
import kr.tordetor.logging.Logger;
import kr.tordetor.quartz.TimerListener;
import kr.tordetor.quartz.TimerTemplate;
import kr.tordetor.socket.TcpConnector;
import kr.tordetor.socket.TcpLogListener;
import kr.tordetor.socket.TcpUtils;
import kr.tordetor.utils.Assert;

/*****************************************************************************
 * HSMS 통신 매니저
 *****************************************************************************/
public class HsmsManager {

	private static Logger logger = Logger.getLogger();

	private HsmsListener listener;

	private BoundQueue<HsmsQo> qQ = new BoundQueue<>();

	private BoundQueue<SFMessage> qW = new BoundQueue<>();

	/** 쓰레드 루프 실행 여부 */
	volatile boolean inited;

	/** Queue Process Thread */
	Thread _TPQ;

	/** Work Thread */
	Thread _TWT;

	/** Read Thread */
	Thread _TRT;

	/** Linktest timer Thread */
	Thread _TLQ;

	/** Linktest Lock Object */
	Lockable lockLQ = new Lockable();

	/**
	 * Message를 만들어주기 위한 library.
	 */
	private HsmsMsgLib hsmsMsgLib = new HsmsMsgLib();

	/**
	 * 동기 통신을 위해서 request를 보낼때 waiting lock을 걸어놔야 한다.
	 * 이때 사용하는 lock
	 */
	private ReentrantLock reqWaitLock;

	/**
	 * Request 동기 메시지에 대한 대기 쓰레드 등록
	 */
	private Map<Long, ReqLock> mapReQ;

	/**
	 * SECS II Message에 대한 T3타임을 적용하는 용도.
	 * Timeout큐
	 */
	private TimerTemplate<Long, SFMessage> quz1;

	/**
	 * HSMS 설정 값.
	 */
	private HsmsConfig config;

	/**
	 * Data messages count system bytes up from 1 and control requests count up from this value,
	 * which keeps the two ranges apart while data stays below it.
	 */
	private static final long MAX_SYSTEMBYTE = 0x40000001;

	/**
	 * 일반 메시지 시스템 바이트 지정 데이터. max보다 작은 것으로 사용.
	 */
	AtomicLong sysbyte;

	/**
	 * 컨트롤 메시지(Select, Linktest 요청)의 시스템 바이트. max부터 시작하는 값을 사용
	 */
	private AtomicLong ctrlSysbyte;

	TcpLogListener hLog = new TcpLogListener() {
		@Override
		public void onLog(String l) {
			// Log lines go through the queue so the listener receives them on the queue thread.
			qQ.enqueue(new HsmsQoLog(l));
		}
	};

	/**
	 * Actively connected, false is passively conn.
	 */
	private boolean active;

	private volatile TcpConnector h;

	public HsmsManager() {
		active = true;
		quz1 = new TimerTemplate<>("HT3@" + hashCode());
		reqWaitLock = new ReentrantLock();
		mapReQ = new ConcurrentHashMap<Long, ReqLock>(64);
		sysbyte = new AtomicLong(1);
		ctrlSysbyte = new AtomicLong(MAX_SYSTEMBYTE);
		config = new HsmsConfig();
		h = new TcpConnector();
		quz1.addTimerListeners(new TimerListener<Long, SFMessage>() {

			@Override
			public void onTimeout(Long id, SFMessage attachment) {
				qQ.enqueue(new HsmsQoT3(attachment));
			}
		});
	}

	private HsmsMsgLib getMsgLib() {
		return hsmsMsgLib;
	}

	public HsmsConfig getConfig() {
		return config;
	}

	public void setConfig(HsmsConfig config) {
		this.config = config;
	}

	/**
	 * TCP로 들어온 메시지나 모듈에서 보낸 메시지를 처리하는곳.
	 */
	void _TPQ() {
		// The loop keeps running while items remain, so events queued before disconnect are still
		// delivered.
		while (inited || qQ.size() > 0) {
			try {
				Object obj = qQ.dequeue();

				if (obj instanceof HsmsQoLog) {
					HsmsQoLog qo = (HsmsQoLog) obj;
					getListener().onHsmsLog(getConfig(), (String) qo.getArg1());
					continue;
				} else if (obj instanceof HsmsQoRecd) {// Message Recd;
					SFMessage msg = chgMsgID(obj);
					getListener().onHsmsRecd(msg);
					continue;
				} else if (obj instanceof HsmsQoRecdUnk) {// Message Recd;
					SFMessage msg = chgMsgID(obj);
					getListener().onHsmsRecdUnk(msg);
					continue;
				} else if (obj instanceof HsmsQoComm) {// Connected
					getListener().onHsmsContd(getConfig());
					continue;
				} else if (obj instanceof HsmsQoNotComm) {// Disconnected
					getListener().onHsmsDiscontd(getConfig());
					continue;
				} else if (obj instanceof HsmsQoSent) {// SECS II Message Sent;
					SFMessage msg = chgMsgID(obj);
					getListener().onHsmsSent(msg);
					continue;
				} else if (obj instanceof HsmsQoT3) {// Timeout;
					SFMessage msg = chgMsgID(obj);
					getListener().onHsmsTimeout3(msg);
				}
			} catch (Exception e) {
				logger.e(e);
			} // end try
		}
	}

	/**
	 * ID가 동적으로 할당될 수 있으므로, runtime 중에 변경할 수 있는 여지를 마련해야 한다.
	 * 
	 * @param obj
	 * @return
	 */
	private SFMessage chgMsgID(Object obj) {
		HsmsQo hq = (HsmsQo) obj;
		SFMessage msg = (SFMessage) hq.getArg1();
		// The ID is stamped at delivery so a changed config ID takes effect at runtime.
		msg.setId(getConfig().getID());
		return msg;
	}

	private HsmsListener getListener() {
		return listener;
	}

	/**
	 * Used to receive Hsms event.
	 * 
	 * @param listener
	 */
	public void setHsmsListener(HsmsListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the Hsms message definitions from the given path.
	 * 
	 * @param path
	 */
	public void readMsgLibrary(String path) {
		getMsgLib().clearMsgs();
		getMsgLib().readDefinedMsg(path);
		logger.i("ID:%s path:%s readMsgLibrary", getConfig().getID(), path);
	}

	public synchronized void connect() {// Actively connect
		connect(true);
	}

	public synchronized void connect(boolean active) {// Actively or passively connect
		this.active = active;
		Assert.isFalse(inited, "%s already running", getConfig().getID());
		Assert.notNull(getListener(), "%s HsmsListener not set",
				getConfig().getID());
		inited = true;

		// Each thread is given its method by name, so these four methods must keep their names.
		_TPQ = ThreadUtils.invoke("HQ@" + getConfig().getID(), this, "_TPQ");
		_TWT = ThreadUtils.invoke("HW@" + getConfig().getID(), this, "_TWT");
		_TRT = ThreadUtils.invoke("HR@" + getConfig().getID(), this, "_TRT");
		_TLQ = ThreadUtils.invoke("HL@" + getConfig().getID(), this, "_TLQ");
	}

	public boolean isConnected() {
		return h.isConnected();
	}

	void _TLQ() {
		while (inited) {
			try {

				// LtTime is in seconds; a signal or a lost connection skips the linktest.
				boolean awaked = lockLQ.await(getConfig().getLtTime() * 1000);
				if (awaked || !isConnected()) {
					continue;
				} // enddo

				sendLtMsg();
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				logger.e(e);
			} // end try
		}
	}

	private void sendLtMsg() {
		SFMessage msg = new SFMessage();
		msg.setStype(5); // Linktest request
		send(msg);
	}

	public synchronized void disconnect() {
		inited = false;
		_queueLog("DISCONNECT REQUEST " + getConfig().getID());
		h.close();
		ThreadUtils.interrupt(_TLQ);
		ThreadUtils.interrupt(_TWT);
		ThreadUtils.interrupt(_TRT);

		// Only the pending T3 timers end; the timer stays for a later connect.
		quz1.stopAll();

		// This runs on the caller's thread, not on the queue thread.
		getListener().onHsmsDiscontd(getConfig()); // Don't use Queue.
	}

	public SFMessage getMessage(String name) {
		return getMsgLib().getMsg(name);
	}

	/**
	 * External system want to make reconnect the network.
	 */
	public void reconnect() {
		// Closing the socket makes the reader's next read fail, which runs the disconnect handling
		// and then reconnects.
		TcpUtils.quietClose(h.getSocket());
	}

	/*****************************************************************************
	 * Sync Communication
	 ***************************************************************************/

	// start sync send
	/**
	 * send message to counterpart system and wait the reply message until a
	 * given time. 동기방식의 송신이며 응답 메시지는 등록된 {@link HsmsListener}로 전달되지 않는다.
	 * 
	 * @param msg
	 * @param millis
	 * @return the reply, or null on timeout or interrupt
	 */
	public SFMessage reqReply(SFMessage msg, int millis) {
		SFMessage rsp = null;
		try {
			Assert.isFalse(msg.isSecondary(), "reqReply only primary %s",
					msg.logHeader());
			Assert.isTrue(msg.isWbit(), "reqReply need wbit %s", msg.logHeader());
			// One lock serves all callers, so only one reqReply waits at a time; a second caller
			// waits up to 60 seconds for it.
			Assert.isTrue(reqWaitLock.tryLock(60000, TimeUnit.MILLISECONDS),
					"Lock acquire fail");

			ReqLock req = new ReqLock(reqWaitLock);
			Condition condition = req.getCondition();
			// The system byte is drawn and the waiter registered before the send, so a fast reply
			// finds it.
			if (msg.getSystembyte() < 1) {
				msg.setSystembyte(sysbyte.getAndIncrement());
			}
			mapReQ.put(msg.getSystembyte(), req);
			send(msg);

			// reqWaitLock is held from before send until await releases it, and the reader thread
			// must take the same lock before signalling, so the signal cannot fire before this
			// thread is waiting.
			boolean waked = condition.await(millis, TimeUnit.MILLISECONDS);

			rsp = waked ? req.getMsg() : null;

			if (waked) {
				rsp.setId(getConfig().getID());
			}
		} catch (InterruptedException e) {
			logger.w(e.getMessage());
		} finally {
			if (reqWaitLock.isHeldByCurrentThread()) {
				reqWaitLock.unlock();
			}
			// Removing the entry even on timeout makes a late reply fall through to normal
			// listener delivery.
			mapReQ.remove(msg.getSystembyte());
		} // end
		return rsp;
	}

	// end sync send

	/*****************************************************************************
	 * Send Message
	 ***************************************************************************/
	public void send(SFMessage msg) {
		if (msg.isControlMessage()) {
			// Select request, Linktest request
			if (msg.getStype() == 1
					|| msg.getStype() == 5) {
				// Only Select and Linktest requests draw a new value; responses are clones that
				// keep the request's system byte.
				msg.setSystembyte(ctrlSysbyte.getAndIncrement());
			} // enddo
		} else {
			if (msg.getDeviceId() < 1) {
				msg.setDeviceId(config.getDeviceID());
			} // end if
			// Secondaries keep the primary's system byte so the peer can match them, and a primary
			// whose system byte is already above 0 is sent unchanged.
			if (!msg.isSecondary() && msg.getSystembyte() < 1) {
				msg.setSystembyte(sysbyte.getAndIncrement());
			}
		} // enddo

		qW.enqueue(msg);
	}

	private void _onMessageRecd(SFMessage recd) {
		// Any received message restarts the linktest wait, so Linktest.req is sent only after a
		// full idle interval.
		lockLQ.signal();
		if (recd.isControlMessage()) {
			_queueLog(recd.logFormat());
			if (recd.isHsmsSelectReqMessage()) {
				SFMessage rep = (SFMessage) recd.clone();
				rep.setStype(2); // Select response
				send(rep);
				qQ.enqueue(new HsmsQoComm());
			} else if (recd.isHsmsSelectRspMessage()) {
				qQ.enqueue(new HsmsQoComm());
			} else if (recd.isHsmsLinkReqMessage()) {
				SFMessage rep = (SFMessage) recd.clone();
				rep.setStype(6); // Linktest response
				send(rep);
			} else if (recd.isHsmsLinkRspMessage()) {
				_queueLog(recd.logFormat());
			} else {
				logger.w(recd.logFormat());
				// Error
			} // end if

		} else {
			// T3 timers are keyed by system byte, so a reply cancels the matching request's timer;
			// the peer's own primaries count their system bytes apart from ours.
			if (recd.isSecondary()) {
				quz1.stop(recd.getSystembyte());
			}
			recd.decoding();
			List<SFMessage> compList = new ArrayList<>();
			boolean well = getMsgLib().findWellKnownMsg(recd, compList);
			recd.setCompList(compList);

			// A secondary whose system byte was registered by reqReply goes to the waiting caller
			// and returns early, so the listener never sees it and no auto reply is tried.
			boolean syncRsp = recd.isSecondary()
					&& mapReQ.containsKey(recd.getSystembyte());

			if (syncRsp) {

				ReqLock req = mapReQ.get(recd.getSystembyte());
				Assert.notNull(req, "req %s already or confused subject name",
						recd.logHeader());
				req.setMsg(recd);

				Condition cond = req.getCondition();
				if (null == cond) {
					logger.w("Unknown condition %s", recd.logHeader());
					return;
				}

				try {
					Assert.isTrue(
							reqWaitLock.tryLock(60000, TimeUnit.MILLISECONDS),
							"Lock Acquire fail");
				} catch (InterruptedException e) {
					logger.e(e);
				}
				cond.signal();

				if (reqWaitLock.isHeldByCurrentThread()) {
					reqWaitLock.unlock();
				}
				return;

			} // end if

			// The device ID is checked first, so a defined message with the wrong device ID is
			// still delivered as unknown with code 1.
			if (recd.getDeviceId() != getConfig().getDeviceID()) { // Session-ID.
				recd.setUnkCode(1); // Session ID mismatch
				String log = String.format("Mismatch DeviceID %s",
						recd.logFormat());
				_queueLog(log);
				logger.w(log);
				qQ.enqueue(new HsmsQoRecdUnk(recd));
			} else if (well || recd.isAbortMessage()) {
				qQ.enqueue(new HsmsQoRecd(recd));
			} else {
				qQ.enqueue(new HsmsQoRecdUnk(recd));
			}

			// The auto reply is sent whether the message was delivered as known or unknown.
			autoRepMsg(recd);
		} // end if
	}

	/**
	 * Sends the library's auto reply for a primary message that expects a reply.
	 * 
	 * @param recd
	 */
	private void autoRepMsg(SFMessage recd) {
		if (recd.isSecondary()) {
			return;
		}

		if (!recd.isWbit()) {
			return;
		}

		if (!getMsgLib().hasAutoReply(recd)) {
			return;
		}

		send(getMsgLib().getAutoReplyCloneMsg(recd));

	}

	private void _onTcpContd() {
		h.setTimeout(getConfig().getSckTimeout());
		// Only the active side sends Select.req; the passive side answers the peer's request.
		if (!active) {
			return;
		}
		SFMessage msg = new SFMessage();
		msg.setStype(1); // Select request
		send(msg);
	}

	private void _queueLog(String log) {
		qQ.enqueue(new HsmsQoLog(log));
	}

	private void _queueSent(SFMessage msg) {
		qQ.enqueue(new HsmsQoSent(msg));
	}

	private void _onTcpDiscontd(IOException e) {
		qQ.enqueue(new HsmsQoNotComm());

		/* stopAll */
		quz1.stopAll();
		// Pending reqReply callers are not signalled here; they return null when their own wait
		// times out.
		mapReQ.clear();
		// TCP Close and sysbyte clear
		sysbyte.set(1);
	}

	void _TRT() {
		while (inited) {
			try {
				if (!isConnected()) {
					tcpConnecting();
					continue;
				} // enddo

				int hsmsLength = h.readBeInt();
				// The HSMS header alone is 10 bytes, and 33554432 is 32 MiB; a length outside this
				// range drops the connection through the IOException handler.
				if (hsmsLength < 10 || hsmsLength > 33554432) {
					throw new IOException(String.format(
							"Abnormal hsms length %d", hsmsLength));
				} // enddo

				SFMessage m = readStream(hsmsLength);

				if (m.isSeparateReqMessage()) {
					_queueLog(m.logFormat());
					throw new IOException("Separate request message");
				} // end if

				_onMessageRecd(m);
			} catch (IOException e) {
				// Connect, Shutdown Exception.
				logger.w(e);
				_onTcpDiscontd(e);
				h.close();
				// After the connection drops, the reader waits T5 seconds before it tries to
				// connect again.
				LockUtils.quietWait(getConfig().getT5() * 1000);
			} catch (Exception e) {
				logger.e(e);
			} // end try
		} // end doLoop
	}

	private void tcpConnecting() {
		h.setIpAddress(getConfig().getIpAddress());
		h.setPort(getConfig().getPort());

		if (active) {
			h.tryConnect(hLog);
		} else {
			h.tryListen(hLog);
		} // enddo

		if (h.isConnected()) {
			_onTcpContd();
			return;
		} // end doLoop

		LockUtils.quietWait(getConfig().getT5() * 1000);
	}

	// start Read

	/**
	 * 실제 통신을 수행하는 부분
	 * 
	 * @param len
	 * @return
	 * @throws IOException
	 */
	private SFMessage readStream(int len) throws IOException {
		byte[] bs = h.read(len);
		SFMessage msg = new SFMessage();
		msg.setReceive(true);
		return msg.allocateHsms(msg, bs);
	}

	// end read

	// start write

	void _TWT() {
		while (inited) {
			try {
				SFMessage msg = qW.dequeueThrow();
				// Messages taken while disconnected are dropped, not queued again.
				if (!h.isConnected()) {
					// connection refuse should be ignored with T4 Timesout
					// -> Should queueing the message via receiver checks
					// and loop count, if count is big -> throw exception
					logger.w("%s not connected, send fail %s", getConfig(),
							msg.logFormat());
					continue;
				} // enddo

				msg.setReceive(false);
				if (msg.isControlMessage()) {
					_queueLog(msg.logFormat());
				} else {
					msg.encode();
					// The timer and the sent event start before the bytes are written.
					startT3(msg);
					_queueSent(msg);
				} // end if

				byte[] bs = msg.makeHsmsBytesAll();
				h.write(bs);

			} catch (IOException e) {
				logger.e(e);
				// Connect, Shutdown Exception.
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				logger.e(e);
			} // end try
		} // end loop
	}

	/**
	 * Control 메시지가 아니면, T3 타임아웃 적용
	 * 
	 * @param msg
	 */
	private void startT3(SFMessage msg) {
		if (msg.isControlMessage()) {
			return;
		}

		if (msg.isSecondary()) {
			return;
		}
		if (!msg.isWbit()) {
			return;
		}
		// T3 is in seconds; on expiry the message is queued as HsmsQoT3.
		quz1.startOnce(getConfig().getT3() * 1000, msg.getSystembyte(), msg); // System
		// Byte=PK
	}

	// end write
}
