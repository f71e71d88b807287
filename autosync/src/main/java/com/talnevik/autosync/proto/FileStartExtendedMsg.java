/*
 * Encodes the start of a file transfer, naming a rule id and a file path, plus the file's length
 * and modification time.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class FileStartExtendedMsg implements Message {

    public long ruleId;
    public String file;
    public long length;
    public long modTime;

    @Override
    public byte getCode() {
        return Messages.FILE_START_EXTENDED;
    }

    @Override
    public int encodedSize() {
        // Same layout as FileStartMsg, followed by an 8-byte length and an 8-byte mod time.
        return 1 + 8 + IO.encodedLength(file) + 8 + 8;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putLong(ruleId);
        IO.write(file, buf);
        // The length goes before modTime, and readFrom must take the two longs in that order,
        // since both are plain 8-byte values on the wire.
        buf.putLong(length);
        buf.putLong(modTime);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        ruleId = buf.getLong();
        file = IO.readString(buf);
        length = buf.getLong();
        modTime = buf.getLong();
    }

}
