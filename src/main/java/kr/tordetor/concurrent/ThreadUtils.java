/*
 * Starts work either on one shared static pool or on a new thread for each call. Work is given as
 * a Runnable or as a target object plus a method name. For a method name, invokeEx wraps a
 * reflective ClassUtils.invoke call, which can rename the thread that runs it. The pool must be
 * set up once by initFixedPool or initPool before any invokePool call.
 */
package kr.tordetor.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ClassUtils;
import kr.tordetor.utils.StringUtils;

public class ThreadUtils {
	private static Logger logger = Logger.getLogger();
	/**
	 * Set once by one of the init methods and shared by every invokePool call.
	 */
	private static Executor pool;
	/**
	 * Read when each thread is created and passed to setDaemon, so changing it affects only
	 * threads started later.
	 */
	public static boolean ThBgMode = true;

	private ThreadUtils() {
	}

	/**
	 * 스레드 관리자 초기화
	 * 
	 * @param size
	 */
	public static void initFixedPool(int size) {
		Assert.isNull(pool, "ThreadPool already inited");
		pool = Executors.newFixedThreadPool(size);
	}

	public static void initPool(int minute) {
		Assert.isNull(pool, "ThreadPool already inited");
		pool = Executors.newCachedThreadPool();
		// Replaces the cached pool's idle timeout for its threads with the given number of
		// minutes.
		getPool().setKeepAliveTime(minute, TimeUnit.MINUTES);
	}

	public static ThreadPoolExecutor getPool() {
		return (ThreadPoolExecutor) pool;
	}

	/**
	 * invoke pool
	 * 
	 * @param target
	 * @param method
	 */
	public static void invokePool(Object target, String method, Object... args) {
		invokePool(null, target, method, args);
	}

	public static void invokePool(String thName, Object target, String method, Object... args) {
		Assert.notNull(pool, "Need initPool or initFixedPool");
		invokePool(invokeEx(thName, target, method, args));
	}

	public static void invokePool(Runnable command) {
		Assert.notNull(pool, "Need initPool or initFixedPool");
		pool.execute(command);
	}

	/**
	 * 쓰레드 실행 및 기동한 쓰레드 리턴
	 * @param command
	 */
	public static Thread invoke(Runnable command) {
		return invoke("", command);
	}
	public static Thread invoke(String thName, Runnable command) {
		Thread th = new Thread(command);
		// Daemon threads do not keep the JVM running after other threads finish.
		th.setDaemon(ThBgMode);
		// An empty or null name leaves the default name given by Thread.
		if (!StringUtils.nullOrEmpty(thName)) th.setName(thName);
		th.start();
		return th;
	}

	/**
	 * invoke new thread
	 * 
	 * @param target
	 * @param method
	 */
	public static Thread invoke(Object target, String method, Object... args) {
		return invoke(null, target, method, args);
	}

	public static Thread invoke(String thName, Object target, String method, Object... args) {
		// The thread starts with its default name, and the task renames it from inside run when a
		// name was given.
		return invoke(invokeEx(thName, target, method, args));
	}

	private static Runnable invokeEx(final String thName, final Object target, final String method, final Object... args) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					// On a pooled thread the new name stays after the task ends.
					if (!StringUtils.nullOrEmpty(thName)) chgName(thName);
					ClassUtils.invoke(target, method, args);
				} catch (Exception e) {
					// Any exception from the call is logged here and goes no further than run.
					logger.e(e);
				}
			}
		};
	}

	public static void interrupt(Thread thread) {
		// A null thread is ignored.
		if (null == thread) return;
		thread.interrupt();
	}

	public static void chgName(String thName) {
		Thread.currentThread().setName(thName);
	}

}
