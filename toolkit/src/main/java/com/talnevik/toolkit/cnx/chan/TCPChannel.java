package com.talnevik.toolkit.cnx.chan;

import com.talnevik.toolkit.cnx.ConnectionMode;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ByteChannel;

/**
 * Channel para el I/O de un {@link Socket TCP socket}.<br>
 * La clase {@link AbstractTCPChannel} es un skeleton implementation que puede
 * servir de base para crear implementaciones concretas de esta interface.
 */
public interface TCPChannel extends ByteChannel {

    /**
     * Opens the connection. mode selects which of reading and writing get real streams, and
     * connectionTimeout bounds the connect in client mode.
     */
    void open(ConnectionMode mode, int connectionTimeout) throws IOException;

    InetAddress getLocalAddress();

    InetAddress getRemoteAddress();

    int getLocalPort();

    int getRemotePort();

    void setReadTimeout(int timeout) throws IOException;

    int getReadTimeout() throws IOException;
}
