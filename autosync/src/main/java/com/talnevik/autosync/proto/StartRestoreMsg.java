/*
 * Restore request holding a rule id and rule version, written after the code byte as 8 + 4 bytes,
 * 13 in all; readFrom reads them back in the same order.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

public class StartRestoreMsg implements Message {
    public long ruleId;
    public int ruleVersion;

    @Override
    public byte getCode() {
        return Messages.START_RESTORE;
    }

    @Override
    public int encodedSize() {
        return 8 + 4 + 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());

        buffer.putLong(ruleId);
        buffer.putInt(ruleVersion);
    }

    @Override
    public void readFrom(ByteBuffer buffer) {
        ruleId = buffer.getLong();
        ruleVersion = buffer.getInt();
    }
}
