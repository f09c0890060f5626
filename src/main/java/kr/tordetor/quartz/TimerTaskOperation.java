package kr.tordetor.quartz;

import java.util.TimerTask;

/**
 * A TimerTask that carries its id and attachment.
 */
public abstract class TimerTaskOperation<I, A> extends TimerTask {
	private I id;
	private A attachment;

	public I getId() {
		return id;
	}

	public void setId(I id) {
		this.id = id;
	}

	public A getAttachment() {
		return attachment;
	}

	public void setAttachment(A attachment) {
		this.attachment = attachment;
	}
}
