/*
 * Reader worker that turns each datagram from a UDPChannel into one message for a MessageHandler.
 * onStart allocates a buffer of bufferSize. Each doWork reads one datagram into it, checks the
 * magic-number and size header, passes the payload on when it fits and logs it otherwise, then
 * clears the buffer for the next pass. onStop drops the buffer after the base class has reported
 * the stop to the listener.
 */
package com.talnevik.toolkit.cnx.reader;

import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.cnx.TransportIO;
import com.talnevik.toolkit.cnx.WorkerListener;
import com.talnevik.toolkit.cnx.chan.UDPChannel;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.ByteBuffer;

/**
 * Procesador <code>UDP</code>; cada datagrama contiene un mensaje. Usa
 * un header <code>UDP</code> especial de 4 bytes (numero magico) y 4 bytes (tamaño del mensaje).<br>
 *
 * <pre>
<code>UDP MESSAGE:
****************************************************************************************************************************************
| HEADER (magic number, len)                        | PAYLOAD (contenido del mensaje que se envía) |
****************************************************************************************************************************************
                                                   + <---------------   size  ------------------> |
+ <--------------- 8,bytes  ---------------------> | <---------------   ?,bytes  --------------> |
</code>
 * </pre>
 */
public class UDPReader extends AbstractReader {

    private static final Log log = Logr.get(UDPReader.class);

    /** Default buffer size : 64 KB. */
    private static final int DEFAULT_BUF_SIZE = 65536;

    private final UDPChannel chan;

    private final MessageHandler msgHandler;

    private final int magicNumber;

    private int bufferSize;

    private ByteBuffer buf;

    public UDPReader(String name, WorkerListener listener,
            UDPChannel chan, MessageHandler msgHandler, int magicNumber) {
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

        // The buffer is allocated on each start, so setBufferSize takes effect only at the next
        // start. A larger datagram is cut to this capacity by the socket.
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
        int n = this.chan.read(this.buf);

        // This checks position rather than n, because read advances position by the number of
        // bytes received.
        if (this.buf.position() >= TransportIO.UDP_HEADER_SIZE) {
            this.buf.flip();

            // leer & validar header
            final int magic = this.buf.getInt();
            if (magic != this.magicNumber) {
                // Rewinds over the magic number so the log can read the wrong value again.
                this.buf.position(this.buf.position() - 4);
                log.w("Wrong magic number: " + this.buf.getInt() +
                        " (expected: " + this.magicNumber + ")");

            } else {
                final int size = this.buf.getInt();
                if (size < 0) {
                    log.w("Invalid message size: " + size);

                } else if (size <= this.buf.remaining()) {
                    // Size counts the payload only. A datagram with the header plus 100 payload
                    // bytes leaves remaining at 100, so any size up to 100 passes and the extra
                    // bytes are dropped.
                    this.msgHandler.handle(size, this.buf);

                } else {
                    // The header size is added back so the logged size can be compared with n, the
                    // bytes actually read.
                    log.w("Truncated message: size=",  size + TransportIO.UDP_HEADER_SIZE,
                            " read=", n,
                            " buffer=", this.buf.capacity());
                }
            }
        } else {
            log.w("Truncated message: read=", n);
        }

        // Clearing makes the next read start at index zero, whatever the handler left.
        this.buf.clear();
        // The loop continues while the channel returns a non-negative count.
        return (n >= 0); // termina el thread si la lectura devuelve un valor negativo
    }
}
