package com.talnevik.toolkit.cnx.chan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/**
 * Channel para comunicaciones no conectadas basada en {@link DatagramSocket}.
 */
public class DisconnectedChannelImpl implements DisconnectedChannel {

    /** Empty buffer. */
    private static final byte[] EMPTY_BUF = new byte[0];

    /**
     * Socket de conexion de la sesión. El objeto es accesible por las
     * subclases ya que en ciertos casos se requierer invocar metodos de esta
     * clase.
     */
    protected final DatagramSocket sock;

    /** Direccion local. */
    private final SocketAddress localAddr;

    /** Paquete de lectura. */
    private final DatagramPacket readPacket;

    /** Paquete de escritura. */
    private final DatagramPacket writePacket;

    /**
     * Crea una instancia.
     */
    public DisconnectedChannelImpl() throws SocketException {
        // DatagramSocket(null) creates an unbound socket, so options can be set before open()
        // binds it.
        this(new DatagramSocket(null), null);
    }

    /**
     * Crea una instancia.
     *
     * @param localAddr
     *             Direccion local. Puede ser <code>null</code>; en ese caso
     *             {@link #open()} invocará
     *             {@link DatagramSocket#bind(SocketAddress) DatagramSocket.bind()}
     *             con <code>null</code>, asignando una dirección y un puerto
     *             efímeros.
     *
     */
    public DisconnectedChannelImpl(SocketAddress localAddr) throws SocketException {
        this(new DatagramSocket(null), localAddr);
    }

    /**
     * Crea una instancia.
     */
    protected DisconnectedChannelImpl(DatagramSocket sock, SocketAddress localAddr) throws SocketException {

        this.sock = sock;
        this.localAddr = localAddr;

        // Both packets are reused and pointed at the caller's buffer on every call, so at most one
        // thread may receive and one may send at a time.
        this.readPacket = new DatagramPacket(EMPTY_BUF, 0);
        this.writePacket = new DatagramPacket(EMPTY_BUF, 0);

    }

    @Override
    public void setReadTimeout(int timeout) throws SocketException {
        sock.setSoTimeout(Math.max(timeout, 0));
    }

    @Override
    public int getReadTimeout() throws IOException {
        return sock.getSoTimeout();
    }

    @Override
    public void open() throws IOException {
        sock.bind(this.localAddr);
    }

    @Override
    public SocketAddress receive(ByteBuffer buf) throws IOException {

        try {
            // set buffer
            int pos = buf.position();
            // Needs an array-backed buffer. A datagram longer than remaining() is cut to fit and
            // the excess is lost.
            readPacket.setData(buf.array(), pos, buf.remaining());

            // receive packet
            sock.receive(readPacket);

            // update buffer
            int n = readPacket.getLength();
            if (n > 0) {
                buf.position(pos + n);
            }
            // The sender's address, so a reply can be sent back with send().
            return readPacket.getSocketAddress();

        } catch (SocketException e) {
            // As in the TCP channel, a close from another thread becomes ClosedChannelException.
            if (sock.isClosed())
                throw new ClosedChannelException();
            else
                throw e;
        }
    }

    @Override
    public int send(ByteBuffer buf, SocketAddress to) throws IOException {

        int pos = buf.position();
        int n = buf.remaining();

        writePacket.setData(buf.array(), pos, n);
        writePacket.setSocketAddress(to);

        sock.send(writePacket);
        // The whole remaining content goes out as one datagram; the position advances only after
        // send returns.
        buf.position(pos + n);

        return n;
    }

    @Override
    public int getLocalPort() {
        return sock.getLocalPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return sock.getLocalAddress();
    }

    @Override
    public void close() throws IOException {
        sock.close();
    }
}
