/*
 * Waiter that keeps only the latest result, so each later onResult call overwrites earlier ones.
 */
package com.talnevik.toolkit.async;

public class WaiterImpl<R, P> extends AbstractWaiter<R, R, P> {

	public WaiterImpl() {
	}

	@Override
	public void onResult(R ret) {
		this.result = ret;
	}

}
