/*
 * Sync-finished notice naming a rule by its long id; it encodes as the code byte plus eight bytes,
 * nine in all.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

public class SyncDoneMsg implements Message {
    public long ruleId;

    @Override
    public byte getCode() {
        return Messages.SYNC_DONE;
    }

    @Override
    public int encodedSize() {
        return 8 + 1;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());

        buffer.putLong(ruleId);
    }

    @Override
    public void readFrom(ByteBuffer buffer) {
        ruleId = buffer.getLong();
    }
}
