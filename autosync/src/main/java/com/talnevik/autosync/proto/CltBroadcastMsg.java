/*
 * Client broadcast announcing its address, UDP port and TCP port. writeTo always sends the current
 * Protocol.VERSION, while readFrom keeps the version the sender used.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;
import com.talnevik.toolkit.IP;

import java.nio.ByteBuffer;

public class CltBroadcastMsg implements Message {
    public byte[] clientAddr;
    public int udpClientPort;
    public int tcpClientPort; // present in version >= 2
    private short protocolVersion;

    @Override
    public byte getCode() {
        return Messages.CLIENT_BROADCAST;
    }

    @Override
    public int encodedSize() {
        // Always counts the TCP port because writeTo always writes it; a 4-byte address gives
        // 1+2+1+4+2+2 = 12 bytes.
        return 1 + 2 + 1 + clientAddr.length + 2 + 2;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putShort(Protocol.VERSION);
        IO.writeSmallArray(clientAddr, buf);
        IO.writeU16(udpClientPort, buf);
        IO.writeU16(tcpClientPort, buf);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        protocolVersion = buf.getShort();
        clientAddr = IO.readSmallArray(buf);
        udpClientPort = IO.readU16(buf);
        // Senders at version 1 or lower send no TCP port, so it reads as 0 for them.
        if (protocolVersion > 1) {
            tcpClientPort = IO.readU16(buf);
        } else {
            tcpClientPort = 0;
        }
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        return "CLIENT_BROADCAST(v" + protocolVersion + ")[" + IP.toIPString(clientAddr) +
            ":" + udpClientPort + ":" + tcpClientPort + "]";
    }
}
