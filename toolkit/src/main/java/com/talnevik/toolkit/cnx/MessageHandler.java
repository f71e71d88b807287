package com.talnevik.toolkit.cnx;

import java.nio.ByteBuffer;

/**
 * Defines an object that reads messages from a {@link java.nio.ByteBuffer}
 */
public interface MessageHandler {

    /**
     * Handles an incoming byte buffer that contains a message
     *
     * @param type   Magic number of the incoming message (used as a check by the cnx + might be useful for help handlers)
     * @param buffer Buffer to read, at the start of the message content
     * @throws Exception on handling error
     */
    void handle(int type, ByteBuffer buffer) throws Exception;
}
