/*
 * Worker that receives datagrams from a DisconnectedChannel and passes each well-formed one, with
 * its sender address, to a DisconnectedMessageHandler. The buffer exists only between onStart and
 * onStop. Each doWork fills it with one datagram, validates the magic-number and size header, and
 * then clears it.
 */
package com.talnevik.toolkit.cnx.reader;

import com.talnevik.toolkit.cnx.DisconnectedMessageHandler;
import com.talnevik.toolkit.cnx.TransportIO;
import com.talnevik.toolkit.cnx.WorkerListener;
import com.talnevik.toolkit.cnx.chan.DisconnectedChannel;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class DisconnectedReader extends AbstractReader {

    private static final Log log = Logr.get(DisconnectedReader.class);

    /** Default buffer size : 64 KB. */
    private static final int DEFAULT_BUF_SIZE = 65536;

    private final DisconnectedChannel chan;

    private final DisconnectedMessageHandler msgHandler;

    private final int magicNumber;

    private int bufferSize;

    private ByteBuffer buf;

    public DisconnectedReader(String name, WorkerListener listener, DisconnectedChannel chan, DisconnectedMessageHandler msgHandler, int magicNumber) {
        super(name, listener);
        this.chan = chan;
        this.msgHandler = msgHandler;
        this.magicNumber = magicNumber;

        this.bufferSize = DEFAULT_BUF_SIZE;
        this.buf = null;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();

        // The buffer is allocated on each start from bufferSize, so setBufferSize takes effect
        // only at the next start. The socket cuts off any datagram longer than this buffer.
        this.buf = ByteBuffer.allocate(this.bufferSize);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.buf = null;
    }

    @Override
    protected boolean doWork() throws Exception {

        // leer del channel
        SocketAddress addr = this.chan.receive(this.buf);

        // A datagram shorter than the header cannot hold the magic number and size, so it is
        // logged and dropped.
        if (this.buf.position() >= TransportIO.UDP_HEADER_SIZE) {
            this.buf.flip();

            // leer & validar header
            final int magic = this.buf.getInt();
            if (magic != this.magicNumber) {
                // Steps back over the magic number just read, so the log can read it again.
                this.buf.position(this.buf.position() - 4);
                log.w("Wrong magic number: " + this.buf.getInt() +
                        " (expected: " + this.magicNumber + ")");

            } else {
                final int size = this.buf.getInt();
                if (size < 0) {
                    log.w("Invalid message size: " + size);

                } else if (size <= this.buf.remaining()) {
                    // The handler gets the buffer positioned just past the header, with at least
                    // size bytes left. Any trailing bytes are dropped by the clear below.
                    this.msgHandler.handle(size, this.buf, addr);

                } else {
                    log.w("Truncated message: size=",  size + TransportIO.UDP_HEADER_SIZE,
                            " read=", this.buf.limit(),
                            " buffer=", this.buf.capacity());
                }
            }
        } else {
            log.w("Truncated message: read=", this.buf.position());
        }

        // Clearing resets position and limit, so the next receive fills from index zero whatever
        // the handler consumed.
        this.buf.clear();
        return (addr != null); // continua mientras se reciba desde alguna direccion
    }
}
