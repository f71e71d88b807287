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
 * No genera compatibilidad con multicast.
 */
public class UDPChannelImpl implements UDPChannel {

    /** Empty buffer. */
    private static final byte[] EMPTY_BUF = new byte[0];

    /** Direccion local. */
    private final SocketAddress localAddr;

    /** Direccion remota. */
    private final SocketAddress remoteAddr;

    /** Socket de conexión. */
    private final DatagramSocket sock;

    /** Paquete de lectura. */
    private final DatagramPacket readPacket;

    /** Paquete de escritura. */
    private final DatagramPacket writePacket;

    /**
     * Constructor.
     *
     * @param localAddr
     *               Dirección local. Puede ser <code>null</code> para definir la dirección en el momento
     *               de iniciar la conexión. {@link #open()} invocará
     *               {@link DatagramSocket#bind(SocketAddress) DatagramSocket.bind()} solo si la dirección de asignación
     *               <code>address</code> es diferente a <code>null</code>.
     * @param remoteAddr
     *               Direccion remota.
     */
    public UDPChannelImpl(SocketAddress localAddr, SocketAddress remoteAddr) throws SocketException {

        this.localAddr = localAddr;
        this.remoteAddr = remoteAddr;

        // Created unbound so that open() decides the local address.
        this.sock = new DatagramSocket(null);
        this.readPacket = new DatagramPacket(EMPTY_BUF, 0);
        this.writePacket = new DatagramPacket(EMPTY_BUF, 0);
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
    public void setTimeout(int timeout) throws SocketException {
        sock.setSoTimeout(Math.max(timeout, 0));
    }

    @Override
    public int getTimeout() throws IOException {
        return sock.getSoTimeout();
    }

    @Override
    public void open() throws IOException {

        // Bind el socket con la dirección local, si es que no es null
        if (this.localAddr != null)
            this.sock.bind(this.localAddr);

        // Connecting limits receive to datagrams from remoteAddr and gives write() its
        // destination. writePacket never gets an address of its own, so write() needs remoteAddr.
        // An unbound socket is bound to an ephemeral port by connect.
        if (this.remoteAddr != null)
            this.sock.connect(this.remoteAddr);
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
            // set buffer
            int pos = buf.position();
            // The reused packet is pointed at the caller's array. A datagram longer than
            // remaining() is cut to fit and the excess is lost.
            readPacket.setData(buf.array(), pos, buf.remaining());

            // receive packet
            sock.receive(readPacket);

            // update buffer
            int n = readPacket.getLength();
            if (n > 0)
                buf.position(pos + n);
            // Length of the datagram received: 0 for an empty one, never negative.
            return n;

        } catch (SocketException e) {
            // A close from another thread becomes ClosedChannelException, which readers treat as
            // an interruption.
            if (sock.isClosed())
                throw new ClosedChannelException();
            else
                throw e;
        }
    }

    @Override
    public int write(ByteBuffer buf) throws IOException {

        int pos = buf.position();
        int n = buf.remaining();

        writePacket.setData(buf.array(), pos, n);
        sock.send(writePacket);
        // The position advances only after the datagram is sent.
        buf.position(pos + n);

        return n;
    }
}
