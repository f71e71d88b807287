package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class LoginMsg implements Message {

    /**
     * The protocol version client is speaking.
     */
    public short protocolVersion;

    /**
     * The name of the client.
     */
    public String clientName;

    /**
     * The id of the client connecting.
     */
    public long clientId;

    /**
     * What kind of session it is.
     */
    public short sessionType;

    @Override
    public byte getCode() {
        return Messages.LOGIN;
    }

    @Override
    public int encodedSize() {
        // Code, 2-byte version, encoded name, 8-byte id, and 2-byte session type.
        int result = 1 + 2;
        result += IO.encodedLength(clientName);
        result += 8 + 2;
        return result;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        // The version sent is this field's value, not the fixed 7 used by the discovery messages.
        buf.putShort(protocolVersion);
        IO.write(clientName, buf);
        buf.putLong(clientId);
        buf.putShort(sessionType);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        protocolVersion = buf.getShort();
        clientName = IO.readString(buf);
        clientId = buf.getLong();
        sessionType = buf.getShort();
    }
}
