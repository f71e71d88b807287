/*
 * Transfer announcement holding a rule id, a file count and a long data length, written after the
 * code byte in that order and read back in the same order without the code byte. encodedSize is 8
 * + 4 + 8 body bytes plus 1 for the code, 21 in all.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

public class PrepareTransferExtendedMsg implements Message {
    public long ruleId;
    public int fileCount;
    public long dataLength;

    @Override
    public byte getCode() {
        return Messages.PREPARE_TRANSFER_EXTENDED;
    }

    @Override
    public int encodedSize() {
        return 8 + 4 + 8 + 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());

        buffer.putLong(ruleId);
        buffer.putInt(fileCount);
        buffer.putLong(dataLength);
    }

    @Override
    public void readFrom(ByteBuffer buffer) {
        ruleId = buffer.getLong();
        fileCount = buffer.getInt();
        dataLength = buffer.getLong();
    }
}
