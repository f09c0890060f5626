/*
 * Pauses the current thread on a new Lockable that nothing else can signal.
 */
package kr.tordetor.concurrent;

public class LockUtils {

	public static void quietWait(int ms) {
		new Lockable().quietAwait(ms);
	}

	public static void quietWait() {
		new Lockable().quietAwait();
	}

	public static void wait(int ms) throws InterruptedException {
		new Lockable().await(ms);
	}

}
