/*
 * Schedules one-shot and repeating tasks on one daemon java.util.Timer, keyed by an id, and passes
 * each firing to every registered TimerListener with that id's attachment. Starting an id that is
 * already scheduled stops the old task first. taskOperations maps each id to its live task. Start,
 * stop, stopAll and the one-shot's self-removal all hold mutex, so the map and the timer queue
 * change together. Listener exceptions are logged and do not block other listeners or later
 * repeats.
 */
package kr.tordetor.quartz;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.ErrorUtils;

public class TimerTemplate<I, A> {
	private static Logger logger = Logger.getLogger();

	/**
	 * Created as a daemon, so pending tasks do not keep the JVM alive. One thread runs every task
	 * in turn, so a slow listener delays all other ids.
	 */
	private Timer jdkTimer = null;
	/**
	 * Copy-on-write lets the timer thread iterate listeners while other threads add or remove
	 * them.
	 */
	private List<TimerListener<I, A>> timerListeners = new CopyOnWriteArrayList<TimerListener<I, A>>();
	private Map<I, TimerTaskOperation<I, A>> taskOperations = new ConcurrentHashMap<I, TimerTaskOperation<I, A>>();

	public TimerTemplate() {
		super();
		jdkTimer = new Timer(true);
	}

	public TimerTemplate(String name) {
		super();
		jdkTimer = new Timer(name, true);
	}

	public boolean hasId(I id) {
		return taskOperations.containsKey(id);
	}

	public Set<I> getIds() {
		// A live view of the map's keys, so it shrinks and grows as tasks stop and start.
		return taskOperations.keySet();
	}

	private List<TimerListener<I, A>> getTimerListeners() {
		return this.timerListeners;
	}

	public boolean hasTimerListeners() {
		return !getTimerListeners().isEmpty();
	}

	public A getAttachment(I id) {
		// An id that is not scheduled, including a one-shot that has already fired, gives a null
		// entry here and a NullPointerException.
		return taskOperations.get(id).getAttachment();
	}

	public void addTimerListeners(TimerListener<I, A> timerListener) {
		// Skipping a duplicate keeps one listener from being called twice per timeout.
		if (getTimerListeners().contains(timerListener))
			return;
		getTimerListeners().add(timerListener);
	}

	public void removeTimerListener(TimerListener<I, A> timerListener) {
		getTimerListeners().remove(timerListener);
	}

	private void checkPrevSchedule(I id) {
		Assert.notEmpty(getTimerListeners(), "TimerListener more than 0");
		if (taskOperations.containsKey(id)) {
			logger.d("TimerTemplate duplicate start '%s'", id);
			stop(id);
		}
	}

	private Object mutex = new Object();

	public void startOnce(int intervalMillis, final I id) {
		startOnce(intervalMillis, id, null);
	}

	public void startOnce(int intervalMillis, final I id, final A attachment) {
		synchronized (mutex) {
			checkPrevSchedule(id);
			// The task passes itself so the later removal matches this exact instance.
			TimerTaskOperation<I, A> timerTaskOperation = new TimerTaskOperation<I, A>() {
				@Override
				public void run() {
					notifyListenersOnce(id, attachment, this);
				}
			};
			timerTaskOperation.setAttachment(attachment);
			timerTaskOperation.setId(id);
			taskOperations.put(id, timerTaskOperation);
			// The entry is stored before scheduling; the one-shot removal from the timer thread
			// waits on mutex until this block ends.
			jdkTimer.schedule(timerTaskOperation, intervalMillis);
		}
	}

	public void startRepeat(final int msec, final I id) {
		startRepeat(msec, id, null);
	}

	public void startRepeat(final int msec, final I id, final A attachment) {
		synchronized (mutex) {
			checkPrevSchedule(id);
			TimerTaskOperation<I, A> timerTaskOperation = new TimerTaskOperation<I, A>() {
				@Override
				public void run() {
					notifyListeners(id, attachment);
				}
			};
			timerTaskOperation.setId(id);
			timerTaskOperation.setAttachment(attachment);
			// onerror -> 그 다음도 계속 실행
			taskOperations.put(id, timerTaskOperation);
			// Delay and period are both msec, so 500 fires at about 500, 1000 and 1500 ms until
			// stopped.
			jdkTimer.schedule(timerTaskOperation, msec, msec);
		}
	}

	private void notifyListeners(I id, A attachment) {
		for (TimerListener<I, A> listener : getTimerListeners()) {
			try {
				listener.onTimeout(id, attachment);
			} catch (Exception e) {
				logger.e("TimerTemplate onTimeout error " + e.toString());
				logger.d(ErrorUtils.getErrorStack(e));
			}
		}
	}

	private void notifyListenersOnce(I id, A attachment, TimerTaskOperation<I, A> task) {
		notifyListeners(id, attachment);
		// Runs after the listeners and removes only this task's entry, so a task started under
		// the same id meanwhile stays scheduled.
		synchronized (mutex) {
			taskOperations.remove(id, task);
		}
	}

	public void stopAll() {
		synchronized (mutex) {
			// Cancelling and clearing under mutex keeps a concurrent start from being cleared
			// without being cancelled.
			for (I id : taskOperations.keySet()) {
				taskOperations.get(id).cancel();
			}
			taskOperations.clear();
		}
	}

	public A stop(I id) {
		synchronized (mutex) {
			if (!taskOperations.containsKey(id)) {
				logger.d("TimerTemplate already stop '%s'", id);
				return null;
			}
			// Returns the attachment of the stopped task, or null for an unknown id.
			TimerTaskOperation<I, A> timerTaskOperation = taskOperations.remove(id);
			timerTaskOperation.cancel();
			return timerTaskOperation.getAttachment();
		}
	}

	public void dispose() {
		stopAll();
		// After this, Timer.schedule throws IllegalStateException for any later start.
		jdkTimer.cancel();
		logger.d("TimerTemplate disposed");
	}

}
