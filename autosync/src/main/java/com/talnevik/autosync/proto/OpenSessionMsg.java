/*
 * Open-session request carrying one short session type, written as the code byte then a two-byte
 * short; readFrom expects the code byte already consumed.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

public class OpenSessionMsg implements Message {
    public short type;

    @Override
    public byte getCode() {
        return Messages.OPEN_SESSION;
    }

    @Override
    public int encodedSize() {
        return 2 + 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());
        buffer.putShort(type);
    }

    @Override
    public void readFrom(ByteBuffer buffer) {
        type = buffer.getShort();
    }
}
