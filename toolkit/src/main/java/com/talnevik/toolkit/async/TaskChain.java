/*
 * Runs queued AsyncPTasks one at a time, passing itself as each task's receiver. Results and
 * progress go straight to the main receiver. When the queue is empty, the chain ends with
 * onSuccess, or with onError if an error was recorded. The taskDone flag lets whichever finishes
 * second, the task's execute call or its completion callback, advance to the next task. This
 * covers tasks that complete synchronously as well as those that complete later. With stopOnError,
 * the first error clears the queue and is reported immediately; otherwise the error is remembered
 * and the chain continues.
 */
package com.talnevik.toolkit.async;

import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskChain<P, R> implements AsyncPTask<P, R>, PReceiver<P, R> {
	private static final Log log = Logr.get(TaskChain.class);
	private final boolean stopOnError;
	private final Queue<AsyncPTask<P, R>> tasks;
	private final AtomicBoolean taskDone;
	private PReceiver<P, R> mainReceiver;
	private Throwable error;

	public TaskChain(boolean stopOnError) {
		super();
		this.stopOnError = stopOnError;
		tasks = new ArrayDeque<>();
		taskDone = new AtomicBoolean();
	}

	public void addTask(AsyncPTask<P, R> task) {
		synchronized (tasks) {
			tasks.add(task);
		}
	}

	@Override
	public final void execute(PReceiver<P, R> next) {
		this.mainReceiver = next;
		while (executeNext())
			;
	}

	private boolean executeNext() {
		AsyncPTask<P, R> task;
		synchronized (tasks) {
			task = tasks.poll();
		}
		if (task != null) {
			try {
				// Cleared for each task: a synchronous completion flips it first, so the getAndSet
				// below sees true and the loop in execute continues.
				taskDone.set(false);
				task.execute(this);
				// There is a chance that the task might invoke the 'next'
				// before execute() returns even if it is an asynchronous task.
				// Hence there is a race condition between the execute() and
				// onSuccess/onError().
				if (taskDone.getAndSet(true))
					return true;
				else
					return false;
			} catch (Throwable e) {
				log.e("Task execution failed: ", task, e);
				// An exception thrown from execute itself ends the chain, whatever stopOnError
				// says.
				mainReceiver.onError(e);
				return false;
			}
		}
		// Reached once the queue is empty, and with stopOnError false, one failed task makes the
		// whole chain finish with onError.
		if (error == null)
			mainReceiver.onSuccess();
		else
			mainReceiver.onError(error);
		return false;
	}

	@Override
	public void onResult(R result) {
		// Each task's result is forwarded, so the main receiver may see several onResult calls.
		mainReceiver.onResult(result);
	}

	@Override
	public void onSuccess() {
		// True only when execute has already returned, meaning the task completed asynchronously,
		// so this callback must start the next task.
		if (taskDone.getAndSet(true)) {
			executeNext();
		}
	}

	@Override
	public void onError(Throwable e) {
		if (stopOnError) {
			synchronized (tasks) {
				tasks.clear();
			}
			mainReceiver.onError(e);
		} else {
			error = e;
			// The error is kept so that the final outcome still reports it after the remaining
			// tasks run.
			if (taskDone.getAndSet(true)) {
				executeNext();
			}
		}
	}

	@Override
	public void onProgress(P progress) {
		mainReceiver.onProgress(progress);
	}

	@Override
	public void onCancelled() {
		// Queued tasks that have not started are dropped when the chain is cancelled.
		synchronized (tasks) {
			tasks.clear();
		}
		mainReceiver.onCancelled();
	}

}
