package com.talnevik.toolkit.cnx.writer;

import com.talnevik.toolkit.async.ClosedBufferException;
import com.talnevik.toolkit.async.RingBuffer;
import com.talnevik.toolkit.cnx.TransportIO;
import com.talnevik.toolkit.cnx.WorkerListener;
import com.talnevik.toolkit.cnx.reader.AbstractReader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Worker that sends queued messages in the order they were written, from all sessions of one
 * connection. Messages written before it starts wait in the queue. It reports its start and stop
 * to its WorkerListener as the readers do, through AbstractReader.
 */
public abstract class AsyncWriter extends AbstractReader {

    private static final int DEFAULT_MSG_CAPACITY = 16;

    private final int headerSize;
    private RingBuffer<ByteBuffer> queue;

    /** Idle time after which an empty message is sent; -1 waits without limit. */
    protected long keepAlivePeriod;

    protected AsyncWriter(String name, WorkerListener listener, int headerSize) {
        super(name, listener);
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
    protected void onStop() {
        queue.close();
        super.onStop();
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
