/*
 * A plain, non-TLS acceptor over a java.net.ServerSocket that is created unbound and is bound
 * later by open.
 */
package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.cnx.chan.TCPChannelImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;

public class BlockingCnxAcceptorImpl implements BlockingCnxAcceptor {
    private final ServerSocket sock = new ServerSocket();

    public BlockingCnxAcceptorImpl() throws IOException {}

    @Override
    public void open(int port) throws IOException {
        open(null, port);
    }

    @Override
    public void open(final InetAddress host, int port) throws IOException {
        // A negative port becomes 0, which lets the system pick a free port; for example, open(-1)
        // binds an ephemeral port that getLocalPort then reports. A null host binds the wildcard
        // address.
        if (port < 0) {
            port = 0;
        }
        sock.bind(new InetSocketAddress(host, port));
    }
 
    @Override
    public TCPChannel accept() throws IOException {
        try {
            return new TCPChannelImpl(sock.accept());
        } catch (final SocketException ex) {
            // report a closed socket as a closed channel
            if (sock.isClosed()) {
                // AbstractServer.doWork turns ClosedChannelException into a false return, while
                // other socket errors propagate unchanged.
                throw new ClosedChannelException();
            } else {
                throw ex;
            }
        }
    }

    @Override
    public void close() throws IOException {
        sock.close();
    }

    @Override
    public int getLocalPort() {
        // ServerSocket.getLocalPort returns -1 until open has bound the socket.
        return sock.getLocalPort();
    }
    
    @Override
    public boolean isTLS() {
        return false;
    }

    @Override
    public String toString() {
        return sock.toString();
    }
}
