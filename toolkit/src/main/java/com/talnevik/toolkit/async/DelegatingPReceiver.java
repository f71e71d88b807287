/*
 * Holds a task's terminal outcome until a delegate is attached. If success, cancellation or an
 * error has already happened, setReceiver replays it at once; otherwise it stores the delegate,
 * and the first terminal callback forwards to it and detaches it. Progress reaches a delegate only
 * while one is attached, so earlier progress is dropped.
 */
package com.talnevik.toolkit.async;

public class DelegatingPReceiver<P, R> implements PReceiver<P, R> {

	private R result;
	private Throwable error;
	private boolean success;
	private boolean cancelled;

	private volatile PReceiver<P, R> delegate;

	public void setReceiver(PReceiver<P, R> delegate) {
		// The replay runs after the monitor is released, so the delegate's callbacks never run
		// while this lock is held.
		Runnable runnable = null;
		synchronized (this) {
			// Success is checked first, so it wins over an error or a cancellation that was also
			// recorded.
			if (success)
				runnable = () -> {
					delegate.onResult(result);
					delegate.onSuccess();
				};
			else if (cancelled)
				runnable = delegate::onCancelled;
			else if (error != null)
				runnable = () -> {
					delegate.onError(error);
				};
			else
				this.delegate = delegate;
		}
		if (runnable != null)
			runnable.run();
	}

	@Override
	public void onProgress(P p) {
		var d = delegate;
		if (d != null)
			d.onProgress(p);
	}

	@Override
	public void onCancelled() {
		PReceiver<P, R> d;
		synchronized (this) {
			cancelled = true;
			d = delegate;
			// Detaching the delegate ensures that a later terminal callback cannot reach it a
			// second time.
			delegate = null;
		}
		if (d != null)
			d.onCancelled();
	}

	@Override
	public void onResult(R result) {
		// The result is only stored here and is passed on later by onSuccess or by the replay in
		// setReceiver.
		this.result = result;
	}

	@Override
	public void onSuccess() {
		PReceiver<P, R> d;
		synchronized (this) {
			success = true;
			d = delegate;
			delegate = null;
		}
		if (d != null) {
			// A null result is not forwarded here, whereas the replay in setReceiver passes the
			// result even when it is null.
			if (result != null)
				d.onResult(result);
			d.onSuccess();
		}
	}

	@Override
	public void onError(Throwable error) {
		PReceiver<P, R> d;
		synchronized (this) {
			this.error = error;
			d = delegate;
			delegate = null;
		}
		if (d != null)
			d.onError(error);
	}

}
