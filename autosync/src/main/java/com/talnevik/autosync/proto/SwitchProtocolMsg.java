/*
 * Protocol switch carrying a single short version. The sender always writes its own
 * Protocol.VERSION, while readFrom keeps the peer's value, which getProtocolVersion exposes.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

public class SwitchProtocolMsg implements Message {
    private short protocolVersion;

    @Override
    public byte getCode() {
        return Messages.SWITCH_PROTOCOL;
    }

    @Override
    public int encodedSize() {
        return 1 + 2;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());

        // The local constant is written rather than the field, so re-sending a decoded instance
        // sends this side's version.
        buffer.putShort(Protocol.VERSION);
    }

    @Override
    public void readFrom(ByteBuffer buffer) {
        protocolVersion = buffer.getShort();
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }
}
