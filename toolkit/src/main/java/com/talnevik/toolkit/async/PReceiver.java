/*
 * Receiver that also receives progress updates and a cancellation signal.
 */
package com.talnevik.toolkit.async;

public interface PReceiver<P, R> extends Receiver<R> {
	void onProgress(P progress);

	void onCancelled();
}
