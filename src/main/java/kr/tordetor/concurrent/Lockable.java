/*
 * Lets threads block on one lock-backed condition until another thread calls signal or a
 * millisecond timeout runs out.
 */
package kr.tordetor.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/*
monitor 방식으로 lock 관련 기능 제공
*/
public class Lockable {
	private ReentrantLock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();

	public void signal() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			condition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public boolean quietAwait() {
		return quietAwait(Long.MAX_VALUE);
	}

	public boolean quietAwait(long timeout) {
		try {
			return await(timeout);
		} catch (InterruptedException e) {
			// On interrupt, wakes every other waiter and reports true, as if a signal had arrived.
			signal();
		}
		return true;
	}

	public boolean await() throws InterruptedException {
		return await(Long.MAX_VALUE);
	}

	public boolean await(long timeout) throws InterruptedException {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Releases the lock while waiting and takes it back before returning; false means the
			// timeout ran out first.
			return condition.await(timeout, TimeUnit.MILLISECONDS);
		} finally {
			lock.unlock();
		}
	}
}
