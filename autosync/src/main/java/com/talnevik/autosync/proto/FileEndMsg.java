/*
 * Marker message with no payload: writeTo emits only the code byte, and readFrom, called after the
 * code is consumed, reads nothing.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

public class FileEndMsg implements Message {

    @Override
    public byte getCode() {
        return Messages.FILE_END;
    }

    @Override
    public int encodedSize() {
        return 1;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        // Nothing
    }
}
