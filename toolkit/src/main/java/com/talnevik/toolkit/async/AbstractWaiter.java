/*
 * Lets a thread block until a task reaches a terminal callback: success, error and cancellation
 * each release a one-shot latch, and await reports whether an error was recorded. Subclasses
 * decide how onResult fills result. reset() installs a fresh latch and clears the error but not
 * result, and it must be called before the waiter is reused.
 */
package com.talnevik.toolkit.async;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class AbstractWaiter<R1, R2, P> implements Waiter<R2>, PReceiver<P, R1> {
	protected R2 result;
	private Throwable error;
	protected CountDownLatch latch;

	public AbstractWaiter() {
		reset();
	}

	public void reset() {
		error = null;
		latch = new CountDownLatch(1);
	}

	@Override
	public void onSuccess() {
		latch.countDown();
	}

	@Override
	public void onError(Throwable e) {
		error = e;
		latch.countDown();
	}

	@Override
	public boolean await() throws InterruptedException {
		latch.await();
		// Cancellation also yields true, because it leaves error null.
		return error == null;
	}

	@Override
	public boolean await(long milliseconds) throws InterruptedException {
		// Returns false both on timeout and on error, so use getError() to tell them apart.
		return latch.await(milliseconds, TimeUnit.MILLISECONDS) && error == null;
	}

	@Override
	public R2 get() {
		return result;
	}

	@Override
	public Throwable getError() {
		return error;
	}

	@Override
	public void onProgress(P p) {
	}

	@Override
	public void onCancelled() {
		latch.countDown();
	}
}
