package com.talnevik.toolkit.cnx.writer;

import com.talnevik.toolkit.async.ClosedBufferException;

import java.io.IOException;

/**
 * Queues outgoing messages of one session; they are sent in call order by the connection's writer.
 */
public interface MessageWriter {

    void write(Writable writable) throws InterruptedException, ClosedBufferException, IOException;

    /**
     * Sends a buffer obtained from {@link #prepareBuffer(int)} and filled since.
     */
    void write(MsgBuffer buffer) throws InterruptedException, ClosedBufferException, IOException;

    /**
     * @param size payload capacity of the buffer in bytes
     */
    MsgBuffer prepareBuffer(int size);
}
