/*
 * Ring buffer that is open from construction and refuses close(). Its reads and writes rethrow
 * ClosedBufferException unchecked so that callers need not declare it.
 */
package com.talnevik.toolkit.async;

public class PermanentRingBuffer<B> extends RingBuffer<B> {

	/**
	 * Constructs an empty buffer with the specified capacity and the buffer is
	 * automatically opened.
	 * @param capacity
	 *            the capacity of this buffer
	 */
	public PermanentRingBuffer(int capacity, Class<B> clazz) {
		super(capacity, clazz, true);
	}

	public PermanentRingBuffer(B[] buf) {
		super(buf, true);
	}

	@Override
	public void close() {
		// Refusing close keeps the closed flag from ever being set by this class.
		throw new UnsupportedOperationException();
	}

	@Override
	public B write(B value) throws InterruptedException {
		try {
			return super.write(value);
		} catch (ClosedBufferException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public B write(B value, long timeout) throws InterruptedException {
		try {
			return super.write(value, timeout);
		} catch (ClosedBufferException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public B read(B dummy) throws InterruptedException {
		try {
			return super.read(dummy);
		} catch (ClosedBufferException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public B read(B dummy, long timeout) throws InterruptedException {
		try {
			return super.read(dummy, timeout);
		} catch (ClosedBufferException e) {
			throw new RuntimeException(e);
		}
	}
}
