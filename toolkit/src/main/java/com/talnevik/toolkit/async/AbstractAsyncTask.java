/*
 * Runs a task body on a supplied Executor, or inline when the executor is null, and reports any
 * Throwable from doExecute to the receiver's onError after logging it. execute stores the receiver
 * in a field so that the no-argument run(), which the executor calls, can pass it on. On success,
 * the subclass reports the result itself.
 */
package com.talnevik.toolkit.async;

import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.concurrent.Executor;

public abstract class AbstractAsyncTask<R> implements AsyncTask<R>, Runnable {
	private static final Log log = Logr.get(AbstractAsyncTask.class);

	private final Executor executor;
	protected Receiver<R> receiver;

	public AbstractAsyncTask(Executor executor) {
		super();
		this.executor = executor;
	}

	@Override
	public final void execute(Receiver<R> receiver) {
		// Set before submitting, since run() depends on this field.
		this.receiver = receiver;
		if (executor != null)
			executor.execute(this);
		else
			doRun(receiver);
	}

	private void doRun(Receiver<R> receiver) {
		if (log.isD())
			log.d("Executing ", this);
		try {
			doExecute(receiver);
		} catch (Throwable e) {
			log.e("Execution of ", this, " failed.", e);
			receiver.onError(e);
		}
	}

	@Override
	public final void run() {
		doRun(receiver);
	}

	protected abstract void doExecute(Receiver<R> next);
}
