/*
 * VoidWaiter that also exposes the awaited work's result.
 */
package com.talnevik.toolkit.async;

public interface Waiter<R> extends VoidWaiter {
	R get();
}
