package com.talnevik.toolkit.cnx;

import java.nio.ByteBuffer;

/**
 * Defines an object that reads messages from a {@link java.nio.ByteBuffer}
 */
public interface MessageHandler {

    /**
     * Handles an incoming byte buffer that contains a message
     *
     * @param size   Content length of the incoming message; the handler must read exactly that many bytes
     * @param buffer Buffer to read, at the start of the message content
     * @throws Exception on handling error
     */
    void handle(int size, ByteBuffer buffer) throws Exception;
}
