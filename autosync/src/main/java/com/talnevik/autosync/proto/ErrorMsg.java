/*
 * Carries an error as a 4-byte numeric code followed by a text message, read back in the same
 * order.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class ErrorMsg implements Message {
    public int code;
    public String message;

    @Override
    public byte getCode() {
        return Messages.ERROR;
    }

    @Override
    public int encodedSize() {
        // Code byte, 4-byte error code, and the encoded message.
        return 1 + 4 + IO.encodedLength(message);
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putInt(code);
        IO.write(message, buf);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        // Reading starts after the code byte, so this int is the error code that writeTo put
        // second.
        code = buf.getInt();
        message = IO.readString(buf);
    }
}
