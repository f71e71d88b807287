package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.cnx.writer.MessageWriter;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Defines an object that handles writing messages and connecting to a remote peer.
 */
public interface Connection extends Closeable {

    /* Connection */

    /**
     * Establishes a connection to the remote target
     *
     * @throws IOException on connection error
     */
    void connect() throws IOException;

    /**
     * Establishes a connection to the remote target
     *
     * @param listener Disconnection callback
     */
    void connect(ConnectionListener listener);

    /**
     * Builds a message writer whose buffers are sized between the given bounds
     *
     * @param minMsgSize Minimum message size used to compute new buffer sizes
     * @param maxMsgSize Maximum message size used to compute new buffer sizes
     * @return Associated message writer
     */
    MessageWriter buildWriter(int minMsgSize, int maxMsgSize);

    /**
     * @return The local listening port
     */
    int getLocalPort();

    /**
     * @return The local address
     */
    InetAddress getLocalAddress();

    /**
     * Closes the connection in a regular way
     */
    @Override
    void close();

    /**
     * Closes the connection
     *
     * @param error       The optional error that leads to the request
     * @param joinWorkers Waits for the reader and writer workers to stop
     */
    void close(Throwable error, boolean joinWorkers);
}
