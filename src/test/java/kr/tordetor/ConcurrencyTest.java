/*
 * Exercises the concurrency helpers: starting a thread on a method found by name, the process-wide
 * pool, one-shot and repeating TimerTemplate timers, BoundQueue and FixedList, Lockable and
 * Monitor waits, and Linq collectors. Results are checked through latches, atomic counters and
 * returned values. The timer test relies on short real delays of tens of milliseconds.
 */
package kr.tordetor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;

import org.junit.jupiter.api.Test;

import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.concurrent.FixedList;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.concurrent.Lockable;
import kr.tordetor.concurrent.Monitor;
import kr.tordetor.concurrent.ThreadUtils;
import kr.tordetor.quartz.TimerListener;
import kr.tordetor.quartz.TimerTemplate;
import kr.tordetor.utils.AssertException;

class ConcurrencyTest {
	final CountDownLatch ran = new CountDownLatch(1);
	String seen;

	/**
	 * Reached only by reflection from the first test; it records the argument and releases the
	 * latch the test waits on.
	 */
	@SuppressWarnings("unused")
	private void hidden(String v) {
		seen = v;
		ran.countDown();
	}

	@Test
	void threadUtilsInvokesNonPublicMethodByName() throws Exception {
		Thread th = ThreadUtils.invoke("th-hidden", this, "hidden", "x");
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertEquals("x", seen);
		assertEquals("th-hidden", th.getName());
		assertTrue(th.isDaemon());
		// the pool is set once per process, by whoever comes first
		if (ThreadUtils.getPool() == null) ThreadUtils.initPool(1);
		// By now a pool exists, set here or by an earlier caller, so a second initialisation is
		// expected to be refused.
		assertThrows(AssertException.class, () -> ThreadUtils.initFixedPool(1));
		CountDownLatch pooled = new CountDownLatch(1);
		ThreadUtils.invokePool(pooled::countDown);
		assertTrue(pooled.await(5, TimeUnit.SECONDS));
	}

	@Test
	void timerOnceRepeatAndStop() throws Exception {
		TimerTemplate<String, String> tt = new TimerTemplate<>();
		// Starting a timer before any listener is registered is expected to fail.
		assertThrows(AssertException.class, () -> tt.startOnce(10, "a", "att"));
		AtomicInteger once = new AtomicInteger(), rep = new AtomicInteger(), again = new AtomicInteger();
		CountDownLatch fired = new CountDownLatch(1);
		tt.addTimerListeners(new TimerListener<String, String>() {
			@Override
			public void onTimeout(String id, String attachment) {
				if ("once".equals(id)) { once.incrementAndGet(); fired.countDown(); }
				if ("rep".equals(id)) rep.incrementAndGet();
				// a one-shot started again from its own listener fires again
				if ("again".equals(id) && again.incrementAndGet() == 1) tt.startOnce(20, "again", "a2");
			}
		});
		tt.startOnce(20, "once", "o");
		tt.startRepeat(20, "rep", "r");
		assertTrue(fired.await(5, TimeUnit.SECONDS));
		// The extra 200 ms lets the 20 ms repeating timer fire several times, so rep passes 2, and
		// shows the one-shot stayed at one firing.
		LockUtils.quietWait(200);
		assertEquals(1, once.get());
		assertFalse(tt.hasId("once"));
		assertTrue(rep.get() > 2);
		assertEquals("r", tt.stop("rep"));
		// stop hands back the stopped id's attachment, and null once the id is gone.
		assertNull(tt.stop("rep"));
		tt.startOnce(10000, "late", "l");
		// Starting an id that is still pending replaces its attachment, so l2 is what remains.
		tt.startOnce(10000, "late", "l2");
		assertEquals("l2", tt.getAttachment("late"));
		tt.startOnce(20, "again", "a1");
		// Polls up to 250 times at 20 ms, about 5 seconds, for the one-shot restarted from its own
		// listener.
		for (int i = 0; i < 250 && again.get() < 2; i++) LockUtils.quietWait(20);
		assertEquals(2, again.get());
		tt.dispose();
		assertTrue(tt.getIds().isEmpty());
	}

	@Test
	void queuesAndLists() {
		BoundQueue<Integer> q = new BoundQueue<>();
		q.enqueue(1);
		q.enqueue(2);
		// pickAll leaves the items queued, as the dequeue of 1 afterwards shows, while drainAll
		// empties the queue.
		assertEquals(List.of(1, 2), q.pickAll());
		assertEquals(1, q.dequeue());
		assertEquals(List.of(2), q.drainAll());
		// On an empty queue a timed dequeue is expected to give null.
		assertNull(q.dequeue(10));
		FixedList<String> fl = new FixedList<>(3);
		for (String s : new String[] { "a", "b", "c", "d" }) fl.add(s);
		// Capacity 3 with four adds: the oldest, a, is dropped, leaving b, c, d.
		assertEquals("[b, c, d]", fl.toString());
		assertThrows(UnsupportedOperationException.class, () -> fl.add(0, "z"));
	}

	@Test
	void lockableAndMonitorSignalAndTimeOut() throws Exception {
		Lockable lk = new Lockable();
		// No signal has been given yet, so the 20 ms wait is expected to time out with false.
		assertFalse(lk.quietAwait(20));
		ThreadUtils.invoke(() -> { LockUtils.quietWait(50); lk.signal(); });
		assertTrue(lk.await(5000));
		Monitor m = new Monitor();
		Condition cd = m.newCondition();
		m.lock();
		try {
			assertFalse(m.quietAwait(cd, 1));
			assertTrue(m.isHeldCurrentThread());
		} finally {
			m.unlock();
		}
	}

	record P(String k, int v) {
	}

	@Test
	void linqCollectors() {
		Linq lq = Linq.getInstance();
		List<P> ps = List.of(new P("b", 2), new P("a", 1), new P("b", 3));
		List<P> sorted = ps.stream().sorted(lq.orderDesc(P::v)).collect(lq.toList());
		assertEquals(3, sorted.get(0).v());
		Map<String, List<P>> g = ps.stream().collect(lq.groupList(P::k));
		assertEquals(2, g.get("b").size());
		// Key b occurs twice, so toMap is expected to throw on the duplicate.
		assertThrows(IllegalStateException.class, () -> ps.stream().collect(lq.toMap(P::k)));
	}
}
