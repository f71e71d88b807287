/*
 * Runs a task body either on a supplied Executor or inline on the calling thread, and routes
 * anything thrown by the body to the receiver's onError after logging it. execute stores the
 * receiver in a field so that run(), which the executor calls with no arguments, can find it.
 * Subclasses implement doExecute and must themselves call the receiver's result and success
 * callbacks.
 */
package com.talnevik.toolkit.async;

import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.concurrent.Executor;

public abstract class AbstractAsyncPTask<P, R> implements AsyncPTask<P, R>, Runnable {
	private static final Log log = Logr.get(AbstractAsyncPTask.class);

	protected final Executor executor;
	protected PReceiver<P, R> receiver;

	public AbstractAsyncPTask(Executor executor) {
		super();
		this.executor = executor;
	}

	@Override
	public final void execute(PReceiver<P, R> receiver) {
		// The receiver must be stored before the task is handed to the executor, because run()
		// reads this field.
		this.receiver = receiver;
		if (executor != null)
			executor.execute(this);
		else
			doRun(receiver);
	}

	private void doRun(PReceiver<P, R> receiver) {
		if (log.isD())
			log.d("Executing ", this);
		try {
			doExecute(receiver);
		} catch (Throwable e) {
			// Only failures thrown synchronously from doExecute land here; failures that occur
			// later in other threads must be reported by the subclass.
			log.e("Execution of ", this, " failed.", e);
			receiver.onError(e);
		}
	}

	@Override
	public final void run() {
		doRun(receiver);
	}

	protected abstract void doExecute(PReceiver<P, R> receiver);
}
