package com.talnevik.toolkit.cnx.writer;

import com.talnevik.toolkit.cnx.TransportIO;
import com.talnevik.toolkit.cnx.WorkerListener;
import com.talnevik.toolkit.cnx.chan.UDPChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes each message as one datagram to the channel's peer: magic number, length, payload, as
 * UDPReader reads it.
 */
public class UDPWriter extends AsyncWriter {

    private final UDPChannel chan;
    private final int magicNumber;

    public UDPWriter(String name, WorkerListener listener, UDPChannel chan, int magicNumber) {
        super(name, listener, TransportIO.UDP_HEADER_SIZE);
        this.chan = chan;
        this.magicNumber = magicNumber;
    }

    @Override
    protected void writeHeader(ByteBuffer buf, int payloadSize) {
        buf.putInt(0, magicNumber);
        buf.putInt(4, payloadSize);
    }

    @Override
    protected void send(ByteBuffer buf) throws IOException {
        chan.write(buf);
    }
}
