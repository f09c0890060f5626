package kr.tordetor.quartz;

/**
 * Told by TimerTemplate when the task of an id fires.
 */
public interface TimerListener<I, A> {
	void onTimeout(I id, A attachment);
}
