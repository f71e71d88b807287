package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

/**
 * A message informing the other side that the connection
 * is about to shut down.
 */
public class ByeMsg implements Message {
    @Override
    public byte getCode() {
        return Messages.BYE;
    }

    @Override
    public int encodedSize() {
        // Only the code byte is sent; there is no body.
        return 1;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
    }
}
