/*
 * Checked exception used by RingBuffer when it is closed.
 */
package com.talnevik.toolkit.async;

public class ClosedBufferException extends Exception {
	public ClosedBufferException(String msg) {
		super(msg);
	}
}
