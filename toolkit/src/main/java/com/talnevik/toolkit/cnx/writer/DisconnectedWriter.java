package com.talnevik.toolkit.cnx.writer;

import com.talnevik.toolkit.cnx.TransportIO;
import com.talnevik.toolkit.cnx.WorkerListener;
import com.talnevik.toolkit.cnx.chan.DisconnectedChannel;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Writes each message as one datagram to a fixed address (e.g. a multicast group): magic number,
 * length, payload, as DisconnectedReader reads it.
 */
public class DisconnectedWriter extends AsyncWriter {

    private final DisconnectedChannel chan;
    private final SocketAddress target;
    private final int magicNumber;

    public DisconnectedWriter(String name, WorkerListener listener, DisconnectedChannel chan, SocketAddress target, int magicNumber) {
        super(name, listener, TransportIO.UDP_HEADER_SIZE);
        this.chan = chan;
        this.target = target;
        this.magicNumber = magicNumber;
    }

    @Override
    protected void writeHeader(ByteBuffer buf, int payloadSize) {
        buf.putInt(0, magicNumber);
        buf.putInt(4, payloadSize);
    }

    @Override
    protected void send(ByteBuffer buf) throws IOException {
        chan.send(buf, target);
    }
}
