/*
 * Asks for the server descriptor and carries only the sender's protocol version, which is kept
 * after reading for getProtocolVersion and toString.
 */
package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

public class GetServerDescMsg implements Message {
    /**
     * Set only by readFrom. writeTo always sends version 7.
     */
    private short protocolVersion;

    @Override
    public byte getCode() {
        return Messages.GET_SERVER_DESCRIPTOR;
    }

    @Override
    public int encodedSize() {
        // Fixed 3 bytes: code and 2-byte version.
        return 1 + 2;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        // Protocol.VERSION is written instead of the field, so a message that was read and then
        // sent again carries the local version, not the peer's.
        buf.putShort(Protocol.VERSION);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        protocolVersion = buf.getShort();
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        return "GET_SERVER_DESCRIPTOR(v" + protocolVersion + ")";
    }

}
