package com.talnevik.toolkit.cnx.writer;

import com.talnevik.toolkit.AbstractWorker;
import com.talnevik.toolkit.async.ClosedBufferException;
import com.talnevik.toolkit.async.RingBuffer;
import com.talnevik.toolkit.cnx.TransportIO;
import com.talnevik.toolkit.cnx.WorkerListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/**
 * Worker that sends queued messages in the order they were written, from all sessions of one
 * connection. Messages written before it starts wait in the queue.
 */
public abstract class AsyncWriter extends AbstractWorker {

    private static final int DEFAULT_MSG_CAPACITY = 16;

    private final WorkerListener listener;
    private final int headerSize;
    private RingBuffer<ByteBuffer> queue;
    private Throwable error;

    /** Idle time after which keepAlive() is sent; -1 waits without limit. */
    protected long keepAlivePeriod;

    protected AsyncWriter(String name, WorkerListener listener, int headerSize) {
        super(name);
        this.listener = listener;
        this.headerSize = headerSize;
        this.queue = new RingBuffer<>(DEFAULT_MSG_CAPACITY, ByteBuffer.class, true);
        this.keepAlivePeriod = -1;
    }

    /**
     * Sets the number of messages that can wait in the queue. Must be called before any write.
     */
    public void setMsgCapacity(int msgCapacity) {
        this.queue = new RingBuffer<>(msgCapacity, ByteBuffer.class, true);
    }

    /**
     * @return a new writer whose buffers are sized from minMsgSize up to maxMsgSize
     */
    public MessageWriter getSession(int minMsgSize, int maxMsgSize) {
        return new Session(minMsgSize, maxMsgSize);
    }

    /** Puts the header at the start of buf, before the payload of payloadSize bytes. */
    protected abstract void writeHeader(ByteBuffer buf, int payloadSize);

    protected abstract void send(ByteBuffer buf) throws IOException;

    @Override
    public boolean start() {
        // Same contract as AbstractReader: every failed start is matched by one onWorkerStop.
        listener.onWorkerStart(this);
        boolean r;
        try {
            r = super.start();
        } catch (Exception e) {
            listener.onWorkerStop(this, e);
            return false;
        }
        if (!r) {
            listener.onWorkerStop(this, null);
        }
        return r;
    }

    @Override
    public void stop(boolean join) {
        // Writers blocked on a full queue are released with ClosedBufferException.
        queue.close();
        super.stop(join);
    }

    @Override
    protected boolean doWork() throws Exception {
        ByteBuffer buf;
        try {
            buf = queue.read(null, keepAlivePeriod);
        } catch (ClosedBufferException e) {
            return false;
        }
        if (buf == null) {
            // idle for a whole period
            buf = ByteBuffer.allocate(headerSize);
            writeHeader(buf, 0);
        }
        send(buf);
        return true;
    }

    @Override
    protected void onError(Throwable e) {
        // A channel closed from another thread is an expected way to stop.
        if (e instanceof ClosedChannelException) {
            onInterrupt(e);
        } else {
            super.onError(e);
            error = e;
        }
    }

    @Override
    protected void onStop() {
        setInterruptible(false);
        super.onStop();
        queue.close();
        listener.onWorkerStop(this, error);
    }

    private class Session implements MessageWriter {

        private final int minMsgSize;
        private final int maxMsgSize;

        private Session(int minMsgSize, int maxMsgSize) {
            this.minMsgSize = minMsgSize;
            this.maxMsgSize = maxMsgSize;
        }

        @Override
        public void write(Writable writable) throws InterruptedException, ClosedBufferException {
            ByteBuffer buf = allocate(writable.encodedSize());
            writable.writeTo(buf);
            enqueue(buf);
        }

        @Override
        public void write(MsgBuffer buffer) throws InterruptedException, ClosedBufferException {
            enqueue(buffer.buf);
        }

        @Override
        public MsgBuffer prepareBuffer(int size) {
            return new MsgBuffer(allocate(size));
        }

        private ByteBuffer allocate(int size) {
            ByteBuffer buf = ByteBuffer.allocate(headerSize
                    + TransportIO.normalizeBufferSize(size, minMsgSize, maxMsgSize, AsyncWriter.this));
            buf.position(headerSize);
            return buf;
        }

        private void enqueue(ByteBuffer buf) throws InterruptedException, ClosedBufferException {
            buf.flip();
            writeHeader(buf, buf.limit() - headerSize);
            queue.write(buf);
        }
    }
}
