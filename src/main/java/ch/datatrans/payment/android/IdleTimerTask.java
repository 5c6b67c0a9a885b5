/*
 * A Timer task that, when it fires, cancels its owner's timer under the owner's lock and, if the
 * owner still holds a current URL, posts a TimeoutRunnable to the owner's Handler.
 */
package ch.datatrans.payment.android;

import java.util.TimerTask;

class IdleTimerTask extends TimerTask {
	final TimeoutWebViewClient owner;

	IdleTimerTask(TimeoutWebViewClient owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		synchronized (this.owner) {
			TimeoutWebViewClient.cancelTimerOf(this.owner);
			if (TimeoutWebViewClient.currentUrlOf(this.owner) != null) {
				TimeoutRunnable runnable = new TimeoutRunnable(this);
				TimeoutWebViewClient.handlerOf(this.owner).post(runnable);
			}
		}
	}

	static TimeoutWebViewClient ownerOf(IdleTimerTask task) {
		return task.owner;
	}
}
