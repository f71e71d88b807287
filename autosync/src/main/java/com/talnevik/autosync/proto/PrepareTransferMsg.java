/*
 * Transfer announcement holding a rule id and a file count, written after the code byte and read
 * back in the same order without it. It matches the extended form minus the data length, giving 13
 * bytes instead of 21.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

public class PrepareTransferMsg implements Message {
    public long ruleId;
    public int fileCount;

    @Override
    public byte getCode() {
        return Messages.PREPARE_TRANSFER;
    }

    @Override
    public int encodedSize() {
        return 8 + 4 + 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());

        buffer.putLong(ruleId);
        buffer.putInt(fileCount);
    }

    @Override
    public void readFrom(ByteBuffer buffer) {
        ruleId = buffer.getLong();
        fileCount = buffer.getInt();
    }
}
