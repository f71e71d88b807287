/*
 * Waiter that collects every result into a list, so three onResult calls give get() a list of
 * three.
 */
package com.talnevik.toolkit.async;

import java.util.ArrayList;
import java.util.List;

public class MultiWaiterImpl<R, P> extends AbstractWaiter<R, List<R>, P> {

	/**
	 * capacity only presizes the list, which still grows past it.
	 */
	public MultiWaiterImpl(int capacity) {
		this.result = new ArrayList<>(capacity);
	}

	@Override
	public void onResult(R ret) {
		this.result.add(ret);
	}

}
