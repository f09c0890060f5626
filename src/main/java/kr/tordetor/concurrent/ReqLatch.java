package kr.tordetor.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One waiter woken once with a value; until then getValue gives the first value.
 */
public class ReqLatch<T> {
	private final CountDownLatch latch = new CountDownLatch(1);
	private volatile T value;

	public ReqLatch(T first) {
		this.value = first;
	}

	/**
	 * True when woken, false when millis ran out.
	 */
	public boolean await(long millis) throws InterruptedException {
		return latch.await(millis, TimeUnit.MILLISECONDS);
	}

	public void wakeWith(T value) {
		this.value = value;
		latch.countDown();
	}

	public T getValue() {
		return value;
	}
}
