/*
 * Requests a rule definition identified only by its 8-byte id.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

public class GetRuleDefMsg implements Message {
    public long ruleId;

    @Override
    public byte getCode() {
        return Messages.GET_RULE_DEF;
    }

    @Override
    public int encodedSize() {
        // Fixed 9 bytes: code and 8-byte rule id.
        return 1 + 8;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putLong(ruleId);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        // The id is the whole body, so the code byte must already be consumed before this read.
        ruleId = buf.getLong();
    }
}
