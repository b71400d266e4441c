/*
 * Lets a thread wait for a task to end. Any of the three outcomes counts down a latch with a count
 * of one. await returns true if that happened, or false if the time ran out first.
 */
package tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class BlockingTaskListener implements TaskListener {
	private final CountDownLatch latch;
	BlockingTaskListener(ListenerToken adapter) {
		latch = new CountDownLatch(1);
	}

	@Override
	public final void onSuccess(Object result) {
		latch.countDown();
	}

	@Override
	public final void onFailure(Exception error) {
		latch.countDown();
	}

	@Override
	public final void onCancel() {
		latch.countDown();
	}

	public final boolean await(long time, TimeUnit units)
		throws InterruptedException {
		return latch.await(time, units);
	}
}
