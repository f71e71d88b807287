/*
 * Lets a thread block until work finishes and then inspect any failure.
 */
package com.talnevik.toolkit.async;

public interface VoidWaiter {
	boolean await() throws InterruptedException;

	boolean await(long milliseconds) throws InterruptedException;

	Throwable getError();
}
