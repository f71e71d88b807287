package com.talnevik.toolkit.cnx.writer;

import com.talnevik.toolkit.cnx.TransportIO;
import com.talnevik.toolkit.cnx.WorkerListener;
import com.talnevik.toolkit.cnx.chan.TCPChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes each message as a 4-byte length followed by the payload, as TCPReader reads it. An idle
 * writer sends an empty message every keep-alive period.
 */
public class TCPWriter extends AsyncWriter {

    private final TCPChannel chan;

    public TCPWriter(String name, WorkerListener listener, TCPChannel chan) {
        super(name, listener, TransportIO.TCP_HEADER_SIZE);
        this.chan = chan;
    }

    /**
     * @param period milliseconds, or -1 for no keep-alives; set before start
     */
    public void setKeepAlivePeriod(int period) {
        this.keepAlivePeriod = period;
    }

    @Override
    protected void writeHeader(ByteBuffer buf, int payloadSize) {
        buf.putInt(0, payloadSize);
    }

    @Override
    protected void send(ByteBuffer buf) throws IOException {
        chan.write(buf);
    }
}
