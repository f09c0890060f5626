/*
 * Builds and starts a platform thread in one chain. Group and name are optional, and a null group
 * is passed as is to the Thread constructor.
 */
package kr.tordetor;

/**
 * A small builder of platform threads: Thread8.platform().group(g).name(n).start(runnable).
 */
public class Thread8 {
	private ThreadGroup group;
	private String name;

	private Thread8() {
	}

	public static Thread8 platform() {
		return new Thread8();
	}

	public Thread8 group(ThreadGroup group) {
		this.group = group;
		return this;
	}

	public Thread8 name(String name) {
		this.name = name;
		return this;
	}

	public Thread start(Runnable task) {
		// Without a name, Thread generates one.
		Thread th = name == null ? new Thread(group, task) : new Thread(group, task, name);
		th.start();
		return th;
	}
}
