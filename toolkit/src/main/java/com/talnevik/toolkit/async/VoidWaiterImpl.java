/*
 * Waiter for work without results, where onResult discards its argument and get() stays null.
 */
package com.talnevik.toolkit.async;

public class VoidWaiterImpl<P> extends AbstractWaiter<Void, Void, P> {

	public VoidWaiterImpl() {
	}

	@Override
	public void onResult(Void ret) {
	}

}
