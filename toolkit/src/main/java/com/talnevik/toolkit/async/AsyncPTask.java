/*
 * Starts asynchronous work that reports progress, results and completion to a PReceiver.
 */
package com.talnevik.toolkit.async;

public interface AsyncPTask<P, R> {
	void execute(PReceiver<P, R> next);
}
