package com.talnevik.toolkit.cnx.chan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/**
 * Channel que maneja el I/O de un {@link Socket TCP socket}.<br>
 * Aprovecha el uso de {@link InputStream} y {@link OutputStream} en lugar de
 * {@link SocketChannel}, ya que este ultimo solo es apropiado para aplicaciones
 * manejadas por eventos (no-blocking). Ademas, {@link SocketChannel} no tiene
 * soporte para timeout de lectura.
 */
public abstract class AbstractTCPChannel implements TCPChannel {

    /** Socket de conexion de la sesión. */
    protected final Socket sock;

    /** Direccion local. */
    protected final SocketAddress localAddr;

    /** Direccion remota. */
    protected final SocketAddress remoteAddr;

    /** Stream de lectura. */
    protected InputStream in;

    /** Stream de escritura. */
    protected OutputStream out;

    /**
     * Construye la instancia.
     *
     * @param sock
     *                   Socket de conexión.
     * @param localAddr
     *                   Dirección local. Puede ser <code>null</code> para definir la dirección en el momento
     *                   de iniciar la conexión. {@link #initSocket(int) initSocket()} invocará
     *                   {@link Socket#bind(SocketAddress) Socket.bind()} solo si la dirección de asignación
     *                   <code>address</code> es diferente a <code>null</code>.
     * @param remoteAddr
     *                   Direccion remota.
     */
    protected AbstractTCPChannel(Socket sock, SocketAddress localAddr, SocketAddress remoteAddr) {

        this.sock = sock;
        this.localAddr = localAddr;
        this.remoteAddr = remoteAddr;

        in = DummyInputStream.INSTANCE;
        // Both streams start as shared null objects. open() replaces only the sides the connection
        // mode enables, so using a disabled side throws IOException rather than
        // NullPointerException.
        out = DummyOutputStream.INSTANCE;
    }

    /**
     * Inicializa el {@link #sock socket}. Este metodo debe ser utilizado por
     * {@link #open(ConnectionMode, int) open()} para activar el socket.
     */
    protected void initSocket(int timeout) throws IOException {

        // Bind el socket con la dirección local, si es que no es null
        if (localAddr != null)
            sock.bind(localAddr);

        // Connect only when a remote address was given; a socket passed in already connected has
        // neither address and skips both bind and connect. A negative timeout becomes 0, which
        // Socket.connect treats as waiting without limit.
        if (remoteAddr != null)
            sock.connect(remoteAddr, Math.max(timeout, 0));
    }

    @Override
    public void setReadTimeout(int timeout) throws SocketException {
        // Negative values are clamped to 0, which for SO_TIMEOUT means a read blocks without
        // limit.
        sock.setSoTimeout(Math.max(timeout, 0));
    }

    @Override
    public int getReadTimeout() throws IOException {
        return sock.getSoTimeout();
    }

    @Override
    public boolean isOpen() {
        return !sock.isClosed();
    }

    @Override
    public void close() throws IOException {
        sock.close();
    }

    @Override
    public int read(ByteBuffer buf) throws IOException {

        try {
            int pos = buf.position();
            // Needs an array-backed buffer. Reads at most remaining() bytes and may return fewer;
            // at end of stream n is -1 and the position is left unchanged.
            int n = in.read(buf.array(), pos, buf.remaining());
            if (n > 0)
                buf.position(pos + n);
            return n;

        } catch (SocketException e) {
            // A socket closed from another thread makes a blocked read fail with SocketException.
            // Mapping it to ClosedChannelException lets AbstractReader treat it as an interruption
            // instead of an error.
            if (sock.isClosed())
                throw new ClosedChannelException();
            else
                throw e;
        }
    }

    @Override
    public int write(ByteBuffer buf) throws IOException {

        int n = buf.remaining();
        // Writes all remaining bytes in one blocking call. The position moves to the limit only
        // after the write returns, so a failed write leaves the buffer untouched.
        out.write(buf.array(), buf.position(), n);
        buf.position(buf.limit());
        return n;
    }

    @Override
    public InetAddress getLocalAddress() {
        return sock.getLocalAddress();
    }

    @Override
    public InetAddress getRemoteAddress() {
        return sock.getInetAddress();
    }

    @Override
    public int getLocalPort() {
        return sock.getLocalPort();
    }

    @Override
    public int getRemotePort() {
        return sock.getPort();
    }

    @Override
    public String toString() {
        return sock.toString();
    }

    //
    // Helper classes
    //

    /**
     * Helper class, implementado el patron <em>null object</em> para devolver
     * un InputStream que arroja una excepcion cuando se invoca
     * {@link InputStream#read() read()}.
     */
    static class DummyInputStream extends InputStream {

        static final DummyInputStream INSTANCE = new DummyInputStream();

        @Override
        public int read() throws IOException {
            throw new IOException("Cannot read from a write-only socket.");
        }
    }

    /**
     * Helper class, implementado el patron <em>null object</em> para devolver
     * un OutputStream que arroja una excepcion cuando se invoca
     * {@link OutputStream#write(int) write()}.
     */
    static class DummyOutputStream extends OutputStream {

        static final DummyOutputStream INSTANCE = new DummyOutputStream();

        @Override
        public void write(int b) throws IOException {
            throw new IOException("Cannot write to a read-only socket.");
        }
    }
}
