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
     * Builds a message writer associated with the provided session
     *
     * @param sessionId      Associated session
     * @param maxMsgCapacity Maximum message capacity used to compute new buffer sizes
     * @return Associated message handler
     */
    MessageWriter buildWriter(int sessionId, int maxMsgCapacity);

    /**
     * @return The local listening port
     */
    int getLocalPort();

    /**
     * @return The local address
     */
    InetAddress getLocalAddress();

    /**
     * Closes the writer in a regular way
     */
    @Override
    void close();

    /**
     * Closes the writer
     *
     * @param error       The optional error that leads to the request
     * @param alertRemote If there is an error, asks the remote listener to close
     */
    void close(Throwable error, boolean alertRemote);
}
