/*
 * Starts work that reports a result and then success or failure to a Receiver.
 */
package com.talnevik.toolkit.async;

public interface AsyncTask<R> {
	void execute(Receiver<R> next);
}
