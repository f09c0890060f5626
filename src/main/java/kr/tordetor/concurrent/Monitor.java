/*
 * Exposes one ReentrantLock and the conditions made from it as separate calls. A caller locks,
 * awaits or signals a condition, then unlocks. Awaiting, signalling and counting waiters all
 * require this thread to hold the lock.
 */
package kr.tordetor.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Monitor {
	private ReentrantLock reentrantLock = new ReentrantLock();
	
	public Condition newCondition() {
		return reentrantLock.newCondition();
	}
	
	public void lock() {
		reentrantLock.lock();
	}
	
	public boolean isLocked() {
		return reentrantLock.isLocked();
	}
	
	public int getWaitThCount(Condition cd) {
		// Counts the threads waiting on cd; this thread must hold the lock.
		return reentrantLock.getWaitQueueLength(cd);
	}
	
	public boolean isHeldCurrentThread() {
		return reentrantLock.isHeldByCurrentThread();
	}
	
	public void unlock() {
		reentrantLock.unlock();
	}
	
	public void signal(Condition cd) {
		cd.signal();
	}
	
	public void signalAll(Condition cd) {
		cd.signalAll();
	}
	
	public boolean await(Condition cd) throws InterruptedException {
		// Without a timeout, waits up to Integer.MAX_VALUE seconds.
		return await(cd, Integer.MAX_VALUE);
	}
	
	public boolean await(Condition cd, int secondTimeout) throws InterruptedException {
		return cd.await(secondTimeout, TimeUnit.SECONDS);
	}
	
	public boolean quietAwait(Condition cd, int secondTimeout) {
		try {
			// An interrupt is reported as true, the same result as being signalled before the
			// timeout.
			return cd.await(secondTimeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return true;
		}
	}
	
	public void quietAwait(Condition cd) {
		// Ignores interrupts and waits with no timeout until signalled.
		cd.awaitUninterruptibly();
	}
}
