package com.talnevik.toolkit.cnx.reader;

import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.cnx.TCPHandshake;
import com.talnevik.toolkit.cnx.TransportIO;
import com.talnevik.toolkit.cnx.WorkerListener;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.ByteBuffer;

/**
 * Procesador <code>TCP</code> con soporte para concatenación de mensajes. Usa
 * un header <code>TCP</code> especial de 4 bytes.<br>
 *
 * <pre>
 * <code>TCP MESSAGE:
 * ***********************************************************************************************
 * | HEADER (size)                                  | PAYLOAD (contenido del mensaje que se envía) |
 * ***********************************************************************************************
 *                                                + <---------------   size  ------------------> |
 * + <---------------   4,bytes  -----------------> | <---------------   ?,bytes  --------------> |
 * </code>
 * </pre>
 */
public class TCPReader extends AbstractReader {

    private static final Log log = Logr.get(TCPReader.class);

    /** Tamaño inicial del buffer: 1 MB. */
    private static final int DEFAULT_INIT_BUF_SIZE = 1024 * 1024;

    /** Tamaño maximo del buffer: 16 MB. */
    private static final int DEFAULT_MAX_BUF_SIZE = 16 * DEFAULT_INIT_BUF_SIZE;

    /** Handler de mensajes. */
    private final MessageHandler msgHandler;

    /** TCPChannel. */
    private final TCPChannel chan;

    /** Procesador de mensaje inicial de hand-shake. */
    private TCPHandshake handshake;

    /** Tamaño inicial del buffer; sera el tamaño basico que el buffer toma al crearse. */
    private int initBufferSize;

    /** Tamaño maximo alcanzable por el buffer. */
    private int maxBufferSize;

    /** Buffer para recepcion de mensajes. */
    private ByteBuffer buf;

    /**
     * Constructor.
     */
    public TCPReader(String name, WorkerListener listener, TCPChannel chan, MessageHandler msgHandler) {
        super(name, listener);
        this.chan = chan;
        this.msgHandler = msgHandler;

        this.handshake = null;
        this.initBufferSize = DEFAULT_INIT_BUF_SIZE;
        this.maxBufferSize = DEFAULT_MAX_BUF_SIZE;
        this.buf = null;
    }

    /**
     * Permite override del tamaño inicial del buffer; útil cuando no se
     * conoce, a priori, el tamaño de los mensajes. Debe ser definido antes de
     * iniciar el reader.
     */
    public void setInitBufferSize(int initBufferSize) {
        this.initBufferSize = initBufferSize;
    }

    /**
     * Permite override del tamaño maximo del buffer. Debe ser definido
     * antes de iniciar el reader.
     */
    public void setMaxBufferSize(int maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    /**
     * Configura el {@link TCPHandshake hand-shaker}. El handshake puede ser
     * <code>null</code> para indicar que este reader NO procesara ningun
     * mensaje de hand-shake. El uso de un handshake se debe registrar
     * <i>ANTES</i> de invocar a {@link #start() start() }.
     */
    public void setHandshake(TCPHandshake handshake) {
        this.handshake = handshake;
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();

        this.buf = buildBuffer();

        if (this.handshake != null) { // mensaje de handshake
            // The handshake may read past its own message. It must leave buf in read mode with the
            // unread bytes between position and limit; those bytes are then processed like
            // ordinary messages.
            this.handshake.connect(this.chan, this.buf);

            while (this.buf.remaining() >= TransportIO.TCP_HEADER_SIZE
                    && processMsg());   // procesa si hay un mensaje completo

            // Back to write mode so the next chan.read appends after any partial message.
            this.buf.compact();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.buf = null;
    }

    @Override
    protected boolean doWork() throws Exception {

        // leer de red
        int n = this.chan.read(this.buf);

        // With fewer than 4 bytes the buffer stays in write mode and the next read appends to it.
        if (this.buf.position() >= TransportIO.TCP_HEADER_SIZE) { // leer header
            // Switch to read mode. The first processMsg() needs no remaining check because the
            // test above already guarantees a full header.
            this.buf.flip();

            // procesar todos los mensaje existentes en el buffer
            while (processMsg()
                    && this.buf.remaining() >= TransportIO.TCP_HEADER_SIZE);

            // reusar el buffer
            this.buf.compact();
        }
        // On end of stream (-1), any partial message left in the buffer is discarded.
        return (n >= 0); // termina el thread al llegar al fin del stream (-1)
    }

    private boolean processMsg() throws Exception {

        // get header
        this.buf.mark();
        // The mark before the header lets reset() return to it when the payload is still
        // incomplete.
        final int size = this.buf.getInt();

        // tamaño invalido en el header
        if (size < 0) {
            // A stream cannot be realigned after a bad length, so this throws instead of skipping.
            throw new IllegalStateException("Invalid message size: " + size);
        }

        // mensaje vacio, solo contiene el header
        if (size == 0)
            return true;

        // si el mensaje ha sido recibido completo
        if (size <= this.buf.remaining()) {

            // Ofrecer el buffer para procesamiento
            int p = this.buf.position();
            // The handler must consume exactly size bytes. The check below throws otherwise, since
            // a wrong count would misalign every following header.
            this.msgHandler.handle(size, this.buf);

            // verificar que todo el buffer fue realmente consumido. Si no se
            // hizo; arrojar una excepcion para notificar sobre el problema del MessageHandler.
            if (this.buf.position() != p + size) {
                throw new IllegalStateException("Read " + (this.buf.position() - p)
                        + " byte(s) instead of " + size);
            }

            // mensaje procesado
            return true;

        } else { // no found; reposicionar el buffer para el siguiente ciclo
            // Put the header back so the next round, after compact() and another read, parses it
            // again. Grow only when the whole message cannot fit even in an empty buffer;
            // otherwise compact() frees enough room. Example: size=2,000,000 needs 2,000,004
            // bytes, more than the 1 MB default capacity.
            this.buf.reset();

            // resizing del buffer, ya que el mensaje completo no cabe
            if (size > this.buf.capacity() - TransportIO.TCP_HEADER_SIZE) {

                // Reemplaza el buffer actual; el nuevo tendra en su
                // interior todo el contenido del anterior. A size too close to the int limit
                // asks for Integer.MAX_VALUE, which normalizeBufferSize rejects as too big.
                this.buf = resizeBuffer((int) Math.min((long) size + TransportIO.TCP_HEADER_SIZE, Integer.MAX_VALUE), this.buf);
            }
        }
        // No complete message: the caller stops looping and waits for more data.
        return false;
    }

    private ByteBuffer buildBuffer() {
        return ByteBuffer.allocate(this.initBufferSize);
    }

    /**
     * oldBuf is in read mode with the header at its position. put() copies the header and partial
     * payload, and flip() leaves newBuf in read mode so the caller's compact() works as before.
     */
    private ByteBuffer resizeBuffer(int size, ByteBuffer oldBuf) {

        final int normalizedSize = TransportIO.normalizeBufferSize(
                size, this.initBufferSize, this.maxBufferSize, this);

        log.w(this, " Buffer is resized to ", normalizedSize);

        // crear un nuevo buffer del tamaño resultado normalizado
        ByteBuffer newBuf = ByteBuffer.allocate(normalizedSize);
        newBuf.put(oldBuf);
        newBuf.flip();

        return newBuf;
    }
}
