/*
 * Receiver for work without a result, where onResult is final and ignores its argument.
 */
package com.talnevik.toolkit.async;

public abstract class VoidReceiver implements Receiver<Void> {
	@Override
	public final void onResult(Void v) {
	}
}
