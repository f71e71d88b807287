/*
 * Joins a multicast group on a chosen interface and port, and reuses DisconnectedChannelImpl for
 * receive and send. Open binds to the wildcard address at that port, then joins the group; close
 * leaves the group, then closes the socket.
 */
package com.talnevik.toolkit.cnx.chan;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class MulticastChannel extends DisconnectedChannelImpl {

    private final InetAddress group;

    public MulticastChannel(NetworkInterface ni, InetAddress group, int port)
            throws IOException {
        super(new MulticastSocket(null), new InetSocketAddress(port));

        this.group = group;
        this.sock.setReuseAddress(true);
        ((MulticastSocket) this.sock).setNetworkInterface(ni);
    }

    public void setTimeToLive(int ttl) throws IOException {
        ((MulticastSocket) this.sock).setTimeToLive(ttl);
    }

    @Override
    public void open() throws IOException {
        // With a null group, open neither binds nor joins, so the socket stays unbound.
        if (group != null) {
            super.open();
            ((MulticastSocket) this.sock).joinGroup(this.group);
        }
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
        // The finally block closes the socket even when leaving the group throws.
        try {
            if (!sock.isClosed() &&
                    group != null) {
                ((MulticastSocket) this.sock).leaveGroup(this.group);
            }
        } finally {
            super.close();
        }
    }
}
