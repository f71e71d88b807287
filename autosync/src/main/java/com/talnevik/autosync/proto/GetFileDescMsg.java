/*
 * Asks for the file descriptors of a rule, sending its 8-byte id and a boolean flag.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class GetFileDescMsg implements Message {
    public long ruleId;
    public boolean caseSensitiveOrder;

    @Override
    public byte getCode() {
        return Messages.GET_FILE_DESCRIPTORS;
    }

    @Override
    public int encodedSize() {
        // Fixed 10 bytes: code, 8-byte rule id, and one byte for the flag.
        return 1 + 8 + 1;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putLong(ruleId);
        // The flag is written with IO.write and read back with IO.readBool, so both sides must use
        // that pair, and encodedSize counts it as one byte.
        IO.write(caseSensitiveOrder, buf);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        ruleId = buf.getLong();
        caseSensitiveOrder = IO.readBool(buf);
    }
}
