/*
 * Callback that gets results and then either a success or an error signal.
 */
package com.talnevik.toolkit.async;

public interface Receiver<R> {
	void onResult(R result);

	void onSuccess();

	void onError(Throwable e);
}
