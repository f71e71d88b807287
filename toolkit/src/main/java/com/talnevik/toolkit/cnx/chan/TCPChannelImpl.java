package com.talnevik.toolkit.cnx.chan;

import com.talnevik.toolkit.cnx.ConnectionMode;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Channel que maneja el I/O de un {@link Socket TCP socket}.<br>
 * Aprovecha el uso de {@link InputStream} y {@link OutputStream} en lugar de
 * {@link SocketChannel}, ya que este ultimo solo es apropiado para aplicaciones
 * manejadas por eventos (no-blocking). Ademas, {@link SocketChannel} no tiene
 * soporte para timeout de lectura.
 */
public class TCPChannelImpl extends AbstractTCPChannel {

    /** Crea una instancia en modo cliente. */
    public TCPChannelImpl(SocketAddress remoteAddr) {
        this(null, remoteAddr);
    }

    /**
     * Crea una instancia en modo cliente.
     *
     * @param localAddr
     *                   Dirección local. Puede ser <code>null</code> para definir la dirección en el momento
     *                   de iniciar la conexión. {@link #open(ConnectionMode, int) open()} invocará
     *                   {@link Socket#bind(SocketAddress) Socket.bind()} solo si la dirección de asignación
     *                   <code>address</code> es diferente a <code>null</code>.
     * @param remoteAddr
     *                   Direccion remota.
     */
    public TCPChannelImpl(SocketAddress localAddr, SocketAddress remoteAddr) {
        super(new Socket(), localAddr, remoteAddr);
    }

    /** Crea una instancia en modo servidor. */
    public TCPChannelImpl(Socket sock) {
        // Server mode: the socket is already connected, so with no addresses initSocket neither
        // binds nor connects.
        super(sock, null, null);
    }

    @Override
    public void open(ConnectionMode mode, int connectionTimeout) throws IOException {

        // Must come before the stream requests, since a socket that is not connected cannot supply
        // its streams.
        initSocket(connectionTimeout);
        // A side not enabled by mode keeps its dummy stream and throws IOException when used.
        if (mode.isRead()) {
            in = sock.getInputStream();
        }
        if (mode.isWrite()) {
            out = sock.getOutputStream();
        }
    }
}
