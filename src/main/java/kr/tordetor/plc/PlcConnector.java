/*
 * Base class that polls PLC memory by groups and queues writes, leaving the device protocol to
 * subclasses. Callers set a listener and add groups, then call connect. connect arranges each
 * group into tokens, indexes every block by name, and starts two threads. The send thread runs
 * group reads and block writes one at a time. The event thread hands changed blocks to the
 * listener. When a subclass reports a connection through onContd, the first read round is queued,
 * and each round schedules the next one on a shared timer.
 */
package kr.tordetor.plc;

import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.utils.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PLC와 접속을 주도하는 추상클래스
 * 
 */
public abstract class PlcConnector {

	/**
	 * Entry i equals 1 << (i % 8); for example, index 10 holds 4.
	 */
	protected static int[] ONs = { 1, 2, 4, 8, 16, 32, 64, 128, 1, 2, 4, 8, 16, 32, 64, 128 };

	/**
	 * connect replaces this with a logger named after the connector id.
	 */
	protected Logger logger = LoggerFactory.getLogger(PlcConnector.class);
	private PlcListener plcListener;
	private String id = "PLC001";
	private String ipAddress = "127.0.0.1";
	private int port;
	private int pollingTime = 300;
	/**
	 * Holds groups to read, block copies to write, and QueueCmd markers; only the send thread
	 * takes from it, so device reads and writes never overlap.
	 */
	private BoundQueue<Object> sendQ = new BoundQueue<Object>();
	/**
	 * Carries changed blocks from the send thread to the event thread, so listener callbacks do
	 * not hold up device I/O.
	 */
	private BoundQueue<PlcBlock> eventQ = new BoundQueue<PlcBlock>();
	private ConcurrentMap<String, PlcGroup> groups = new ConcurrentHashMap<String, PlcGroup>();
	private ConcurrentMap<String, BitBlock> bits = new ConcurrentHashMap<String, BitBlock>();
	private ConcurrentMap<String, WordBlock> words = new ConcurrentHashMap<String, WordBlock>();
	/**
	 * Static, so every connector shares one timer thread; as a daemon it does not keep the JVM
	 * running.
	 */
	private static Timer jdkTimer = new Timer("PlcTimer", true);
	private Thread threadEventQ;
	private Thread threadSendQ;
	private boolean connecting;
	/**
	 * The poll cycle keeps itself going, across reconnects too, so it is started only once.
	 */
	private final AtomicBoolean pollStarted = new AtomicBoolean();

	public ConcurrentMap<String, PlcGroup> getGroups() {
		return groups;
	}

	public int getSendQueueSize() {
		return sendQ.size();
	}

	public int getEventQueueSize() {
		return eventQ.size();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPollingTime() {
		return pollingTime;
	}

	public void setPollingTime(int time) {
		pollingTime = time;
	}

	public PlcListener getPlcListener() {
		return plcListener;
	}

	public void setPlcListener(PlcListener plcListener) {
		this.plcListener = plcListener;
	}

	/**
	 * 그룹정보를 추가한다.<br>
	 * 이름이 중복되어서는 안되며, 각 그룹에 추가된 블럭은 {@link #connect()} 시에 주소 순으로 정렬되고, 그룹별로
	 * 별도의 {@link PlcToken}이 생성된다.<br>
	 * 
	 * @param group
	 *            그룹
	 */
	public void addGroup(PlcGroup group) {
		Assert.isTrue(!groups.containsKey(group.getName()), String.format("Duplicate group name %s", group.getName()));
		groups.put(group.getName(), group);
	}

	public boolean isConnecting() {
		return connecting;
	}

	/**
	 * 등록된 그룹을 정리하여 {@link PlcToken}을 생성하고, 이벤트큐와 전송큐 처리 스레드를 시작한다.<br>
	 * 단순히 PLC의 상태를 점검하기 위해 호출하는 경우는 적합하지 않으며{@link #isConnecting()}을 호출한다.<br>
	 * 
	 * @return 항상 true
	 */
	public boolean connect() {
		// A listener and a stopped state are both required; calling connect twice without
		// disconnect fails here.
		Assert.notNull(getPlcListener(), "PlcListener is null");
		Assert.isTrue(!isConnecting(), String.format("[%s] already connecting", getId()));

		logger = LoggerFactory.getLogger(getId());
		connecting = true;

		// 사용자가 등록한 블럭을 토큰단위로 묶는다
		groups.values().forEach(x -> x.arrange());
		groups.values().forEach(x -> x.getTokens().forEach(y -> logger.info(y.toString())));

		// Block names must be unique across all bit groups, not only within one group:
		// toConcurrentMap throws IllegalStateException on a duplicate key. Until connect runs
		// these maps are empty, so readBit and writeBit reject every name.
		bits = groups.values().stream().filter(x -> x.isBitType())
				.flatMap(x -> x.getAddedBlocks().values().stream()).map(BitBlock.class::cast)
				.collect(Collectors.toConcurrentMap(PlcBlock::getName, x -> x));

		words = groups.values().stream().filter(x -> !x.isBitType())
				.flatMap(x -> x.getAddedBlocks().values().stream()).map(WordBlock.class::cast)
				.collect(Collectors.toConcurrentMap(PlcBlock::getName, x -> x));

		bits.values().forEach(x -> x.setPlcId(getId()));
		words.values().forEach(x -> x.setPlcId(getId()));

		threadEventQ = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(String.format("%s@EventQ@%d", getId(), Thread.currentThread().getId()));

				while (connecting) {
					try {
						Object deq = eventQ.dequeueThrow();
						if (deq instanceof BitBlock bit) {
							// The listener gets copy() results rather than the blocks the groups
							// hold.
							getPlcListener().onBitChanged(bit.copy());
						} else if (deq instanceof WordBlock wd) {
							getPlcListener().onWordChanged(wd.copy());
						}
					} catch (InterruptedException e) {
						// disconnect interrupts this thread, which ends the loop here; any other
						// exception or error is logged and the loop continues.
						break;
					} catch (Exception e) {
						logger.error(e.toString());
					} catch (Error e) {
						logger.error(e.toString());
					}
				}
			}
		});
		threadEventQ.start();

		threadSendQ = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread()
						.setName(String.format("%s@SendQ@%d", getId(), Thread.currentThread().getId()));
				while (connecting) {
					try {
						// Until the subclass reports a link, queued reads and writes wait while
						// this checks again every second.
						if (!wasConnected()) {
							Thread.sleep(1000);
							continue;
						}

						Object obj = sendQ.dequeueThrow();
						if (obj instanceof PlcGroup grp) {
							readGroup(grp);
						} else if (obj instanceof BitBlock bitBlock) {
							writeBit(bitBlock);
						} else if (obj instanceof WordBlock wordBlock) {
							writeWord(wordBlock);
						} else if (obj instanceof QueueCmd qc) {
							if (qc == QueueCmd.CHECK_CHGD) {
								// Boolean ordering puts false first, so changes from word groups
								// are queued before changes from bit groups.
								groups.values().stream().sorted(Comparator.comparing(PlcGroup::isBitType))
										.collect(Collectors.toList()).forEach(grp -> {
											// firstChanged starts true, so the first round reports
											// every block whether or not it changed; later rounds
											// report only blocks flagged as changed.
											if (grp.isFirstChanged()) {
												grp.setFirstChanged(false);
												grp.getOrders().forEach(x -> {
													x.setChanged(false);
													eventQ.enqueue(x);
												});
											} else {
												grp.getOrders().stream().filter(x -> x.isChanged()).forEach(x -> {
													x.setChanged(false);
													eventQ.enqueue(x);
												});
											}
										});

								// Starts the next round after pollingTime ms (300 by default). The
								// task runs once and cancels itself, and each round queues exactly
								// one CHECK_CHGD, so the cycle continues one round at a time.
								jdkTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										readGroups();
										cancel();
									}
								}, getPollingTime());
							}
						}
					} catch (InterruptedException e) {
						break;
					} catch (Exception e) {
						logger.error(e.toString());
					} catch (Error e) {
						logger.error(e.toString());
					}
				}
			}
		});
		threadSendQ.start();

		return true;
	}

	/**
	 * Gates the send thread; nothing is taken from sendQ while this returns false.
	 */
	protected abstract boolean wasConnected();

	public BitBlock readBit(String name) {
		Assert.isTrue(bits.containsKey(name), String.format("Not exist bit name %s", name));

		return bits.get(name).copy();
	}

	public WordBlock readWord(String name) {
		Assert.isTrue(words.containsKey(name), String.format("Not exist word name %s", name));

		return words.get(name).copy();
	}

	/**
	 * Bit groups are queued first, then word groups, and CHECK_CHGD comes last, so changes are
	 * checked only after every read of the round.
	 */
	private void readGroups() {
		for (PlcGroup group : groups.values()) {
			if (group.isBitType())
				sendQ.enqueue(group);
		}
		for (PlcGroup group : groups.values()) {
			if (!group.isBitType())
				sendQ.enqueue(group);
		}
		sendQ.enqueue(QueueCmd.CHECK_CHGD);
	}

	/**
	 * 큐 처리 스레드를 중지시켜 {@link PlcConnector}의 동작을 멈춘다.<br>
	 * 단순히 PLC의 상태를 점검하기 위해 호출하는 경우는 적합하지 않으며{@link #isConnecting()}을 호출한다.<br>
	 * 
	 * @return 항상 true
	 */
	public boolean disconnect() {
		Assert.isTrue(isConnecting(), String.format("[%s] not connecting", getId()));

		connecting = false;
		// Interrupting both threads wakes them from a sleep or a queue wait, so they see the
		// cleared flag at once.
		threadSendQ.interrupt();
		threadEventQ.interrupt();
		return true;
	}

	protected abstract void writeBit(BitBlock writeBits);

	protected abstract void writeWord(WordBlock writeWords);

	/**
	 * Called only from the send thread, with one call at a time.
	 */
	protected abstract void readGroup(PlcGroup readGroup);

	/**
	 * {@link BitBlock} 데이터를 PLC에 기록한다. {@link BitBlock#getBitIndex()}로 부터 워드상에서 비트값을
	 * 결정한다.
	 * 
	 * @param name
	 *            이름
	 * @param on
	 *            값
	 */
	public void writeBit(String name, boolean on) {
		Assert.isTrue(bits.containsKey(name), String.format("Not exist bit name %s", name));

		// Changes a copy and queues it; the stored block is left as it is until a later read
		// updates it.
		BitBlock cp = readBit(name);
		cp.setBitOn(on);
		sendQ.enqueue(cp);
	}

	/**
	 * 문자열형태의 워드 데이터를 PLC에 기록한다.
	 * 
	 * @param name
	 *            이름
	 * @param value
	 *            값
	 */
	public void writeWord(String name, String value) {
		Assert.isTrue(words.containsKey(name), String.format("Not exist word name %s", name));

		WordBlock cp = readWord(name);

		// With a ratio above 1, the value is scaled before sending. For format N, ratio 10 and
		// "12.34": 123.4 is truncated to 123, and "123" is sent. For F the fraction is kept, so
		// "123.4" is sent. A non-numeric value throws NumberFormatException in these two branches.
		// Any other case sends the text unchanged.
		if ((cp.getRatio() > 1) && (cp.getFormat() == WordFormat.N || cp.getFormat() == WordFormat.SI)) {
			int v = (int) (Double.parseDouble(value) * cp.getRatio());
			cp.setOrgValue(String.valueOf(v));
		} else if (cp.getRatio() > 1 && cp.getFormat() == WordFormat.F) {
			double v = Double.parseDouble(value) * cp.getRatio();
			cp.setOrgValue(String.valueOf(v));
		} else {
			cp.setOrgValue(value);
		}
		sendQ.enqueue(cp);
	}

	/**
	 * PLC 통신모듈이 접속성공시 그룹단위로 읽기요청을 등록하고, 리스너콜백을 호출한다.
	 */
	protected void onContd() {
		// Read requests are queued before the callback. The first call starts the repeating poll
		// cycle; a later one finds it still queued or scheduled and starts no second one.
		if (pollStarted.compareAndSet(false, true))
			readGroups();
		getPlcListener().onConnected(getId());
	}

}
