package com.talnevik.toolkit.async;

import com.talnevik.toolkit.Sync;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bounded blocking FIFO whose slots can keep pooled objects. write returns what its slot held, and
 * read leaves a dummy for a later write to pick up.
 */
public class RingBuffer<B> {

	private final ReentrantLock lock;
	private final Condition notEmpty;
	private final Condition notFull;

	private final B[] buf;
	private int size;
	private int next;
	private boolean closed;
	/**
	 * Largest size ever reached. It is never lowered, not even by reset().
	 */
	private int internalSize;

	public RingBuffer(int capacity, Class<B> clazz, boolean open) {
		this((B[]) Array.newInstance(clazz, capacity), open);
	}

	public RingBuffer(B[] buf, boolean open) {
		this.lock = new ReentrantLock();
		this.notEmpty = lock.newCondition();
		this.notFull = lock.newCondition();

		this.buf = buf;
		size = 0;
		next = 0;
		// A buffer built with open=false rejects reads and writes until reset() is called.
		closed = !open;
	}

	public void reset() {
		lock.lock();
		try {
			this.size = 0;
			this.next = 0;
			this.closed = false;
		} finally {
			lock.unlock();
		}
	}

	public void close() {
		lock.lock();
		try {
			closed = true;
			notEmpty.signalAll();
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/*
	 * Writes a value into the buffer, potentially blocking if there is no
	 * capacity left.
	 */
	public B write(B value) throws InterruptedException, ClosedBufferException {
		return write(value, -1);
	}

	/*
	 * Writes a value into the buffer, potentially blocking if there is no
	 * capacity left. Typically, null is returned unless the buffer is full and
	 * cannot take a new element. Then a non-null element is returned. User may
	 * choose to release it (if pooling is used) or enlarge the capacity of the
	 * RingBuffer.
	 */
	public B write(B value, long milliseconds) throws InterruptedException, ClosedBufferException {
		// Checked only with assertions enabled. Null also marks an emptied slot.
		assert (value != null) : "Must not write null into a RingBuffer";

		lock.lockInterruptibly();
		try {
			while (size == buf.length && !closed) {
				// When no wait time remains the write gives up and returns the rejected value
				// itself.
				if (milliseconds == 0)
					return value;
				else
					milliseconds = Sync.await(notFull, milliseconds);
			}
			if (closed)
				throw new ClosedBufferException("RingBuffer is closed.");

			// Example: capacity 4, next 3, size 2 gives slot 1.
			int pos = (next + size) % buf.length;

			B ret = buf[pos];
			buf[pos] = value;

			size++;

			if (size > internalSize)
				internalSize++;

			notEmpty.signal();

			return ret;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reads a value from the queue, potentially blocking if the queue is empty.
	 * @param dummy
	 *            the value to put into the queue to replace the head of the
	 *            queue, typically this is NULL, however when we are dealing
	 *            with pooling, a dummy of non-NULL is used to avoid pool re-
	 *            allocation.
	 * @return the first element of the buffer.
	 * @throws InterruptedException
	 * @throws ClosedBufferException
	 *             if the buffer has been closed.
	 */
	public B read(B dummy) throws InterruptedException, ClosedBufferException {
		return read(dummy, -1);
	}

	/**
	 * Reads a value from the queue, potentially blocking if the queue is empty.
	 * @param dummy
	 *            the value to put into the queue to replace the head of the
	 *            queue, typically this is NULL, however when we are dealing
	 *            with pooling, a dummy of non-NULL is used to avoid pool re-
	 *            allocation.
	 * @return the first element of the buffer, or dummy if no element became
	 *         available in time.
	 * @throws InterruptedException
	 * @throws ClosedBufferException
	 *             if the buffer has been closed.
	 */
	public B read(B dummy, long milliseconds) throws InterruptedException, ClosedBufferException {
		lock.lockInterruptibly();
		try {
			while (size == 0 && !closed) {
				if (milliseconds == 0)
					return dummy;
				else
					milliseconds = Sync.await(notEmpty, milliseconds);
			}
			// Once the buffer is closed, reads throw even if elements are still queued.
			if (closed)
				throw new ClosedBufferException("RingBuffer is closed.");

			B ret = buf[next];
			// The null must come first. When internalSize equals capacity, (next + internalSize) %
			// length is next, so the dummy refills this slot. Example: capacity 4, next 0, size
			// and internalSize 2 puts the dummy in slot 2, which the next write returns.
			buf[next] = null;

			buf[(next + internalSize) % buf.length] = dummy;
			next = (next + 1) % buf.length;

			size--;

			notFull.signal();

			return ret;
		} finally {
			lock.unlock();
		}
	}

	public String contentToString() throws InterruptedException {
		lock.lockInterruptibly();
		try {
			return Arrays.toString(buf);
		} finally {
			lock.unlock();
		}
	}
}
