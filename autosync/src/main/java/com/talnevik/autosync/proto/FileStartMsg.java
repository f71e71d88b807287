/*
 * Marks the start of a file for a rule by sending the 8-byte rule id and then the file path.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class FileStartMsg implements Message {
    public long ruleId;
    public String file;

    @Override
    public byte getCode() {
        return Messages.FILE_START;
    }

    @Override
    public int encodedSize() {
        // Code, 8-byte rule id, and encoded path.
        return 1 + 8 + IO.encodedLength(file);
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putLong(ruleId);
        IO.write(file, buf);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        // Fields are read in writeTo's order, starting just after the code byte.
        ruleId = buf.getLong();
        file = IO.readString(buf);
    }
}
