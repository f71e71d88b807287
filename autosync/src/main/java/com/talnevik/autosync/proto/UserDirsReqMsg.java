/*
 * Request with no body: it encodes only its code byte, so encodedSize is 1 and readFrom consumes
 * nothing.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

// no body
public class UserDirsReqMsg implements Message {
    @Override
    public byte getCode() {
        return Messages.USER_DIRS_REQ;
    }

    @Override
    public int encodedSize() {
        return 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());
    }

    @Override
    public void readFrom(ByteBuffer buffer) {}
}
