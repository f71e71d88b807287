/*
 * Keeps the most recent onResult value for subclasses to read.
 */
package com.talnevik.toolkit.async;

public abstract class AbstractReceiver<R> implements Receiver<R> {
	protected R result;

	@Override
	public void onResult(R result) {
		this.result = result;
	}
}
