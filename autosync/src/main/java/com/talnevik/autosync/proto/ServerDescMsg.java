/*
 * Server descriptor carrying an id, name, address bytes and two ports, prefixed by a protocol
 * version. writeTo always sends this side's Protocol.VERSION, while readFrom stores the peer's
 * value for getProtocolVersion. serverAddr must be set before encodedSize, which counts one length
 * byte plus the address bytes; with a 4-byte address the total is 28 plus the name's encoded
 * length. Ports go out as unsigned 16-bit values, so they must lie in 0 to 65535.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ServerDescMsg implements Message {
    private short protocolVersion;
    public UUID serverId;
    public String serverName;
    public byte[] serverAddr;
    public int serverPort;
    public int tlsServerPort;

    @Override
    public byte getCode() {
        return Messages.SERVER_DESCRIPTOR;
    }

    @Override
    public int encodedSize() {
        return 1 + 2 + 16 + IO.encodedLength(serverName) + 1 + serverAddr.length + 2 + 2;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());

        buffer.putShort(Protocol.VERSION);
        IO.writeId(serverId, buffer);
        IO.write(serverName, buffer);
        IO.writeSmallArray(serverAddr, buffer);
        IO.writeU16(serverPort, buffer);
        IO.writeU16(tlsServerPort, buffer);
    }

    @Override
    public void readFrom(ByteBuffer buffer) {
        protocolVersion = buffer.getShort();
        serverId = IO.readId(buffer);
        serverName = IO.readString(buffer);
        serverAddr = IO.readSmallArray(buffer);
        serverPort = IO.readU16(buffer);
        tlsServerPort = IO.readU16(buffer);
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }
}
