package com.talnevik.toolkit.cnx;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Defines an object that reads messages from a {@link java.nio.ByteBuffer}
 */
public interface DisconnectedMessageHandler {

    /**
     * Handles an incoming byte buffer that contains a message
     *
     * @param len     Content length
     * @param buffer  Byte buffer with the content data
     * @param address Sender address
     * @throws IOException on error while reading the message from the byte buffer
     */
    void handle(int len, ByteBuffer buffer, SocketAddress address) throws IOException;
}
