/*
 * Server's answer to a client broadcast, giving its id, name, address, plain port and TLS port
 * after the sender's protocol version. Unlike CltBroadcastMsg, readFrom reads every field whatever
 * the version.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;
import com.talnevik.toolkit.IP;

import java.nio.ByteBuffer;
import java.util.UUID;

public class CltBroadcastReplyMsg implements Message {
    public UUID serverId;
    public String serverName;
    public byte[] serverAddr;
    public int serverPort;
    public int tlsServerPort;
    private short protocolVersion;

    @Override
    public byte getCode() {
        return Messages.CLIENT_BROADCAST_REPLY;
    }

    @Override
    public int encodedSize() {
        // Code byte, 2-byte version, 16-byte UUID, encoded name, one length byte with the address
        // bytes, then two 2-byte ports.
        return 1 + 2 + 16 + IO.encodedLength(serverName) +
            1 + serverAddr.length + 2 + 2;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putShort(Protocol.VERSION);
        IO.writeId(serverId, buf);
        IO.write(serverName, buf);
        IO.writeSmallArray(serverAddr, buf);
        IO.writeU16(serverPort, buf);
        IO.writeU16(tlsServerPort, buf);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        // Records the peer's version for getProtocolVersion; writeTo ignores this field and sends
        // Protocol.VERSION.
        protocolVersion = buf.getShort();
        serverId = IO.readId(buf);
        serverName = IO.readString(buf);
        serverAddr = IO.readSmallArray(buf);
        serverPort = IO.readU16(buf);
        tlsServerPort = IO.readU16(buf);
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        return "SERVER_REPLY(v" + protocolVersion + ")[" + serverId +
            "," + serverName + "," + IP.toIPString(serverAddr) + "," +
            serverPort + "," + tlsServerPort + "]";
    }
}
