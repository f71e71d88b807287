/*
 * Wraps a blocking DatagramChannel as an unconnected UDP endpoint. The constructor opens the
 * channel but does not bind it. open() binds it to the stored local address, after which receive
 * and send exchange datagrams with any peer. Read timeouts are accepted but never applied.
 */
package com.talnevik.toolkit.j.cnx.chan;

import com.talnevik.toolkit.cnx.chan.DisconnectedChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class DisconnectedChannelImpl2 implements DisconnectedChannel {


    /**
     * Protected so that subclasses can set socket options and join groups on this same channel
     * before and after it is bound.
     */
    protected final DatagramChannel chan;
    private final SocketAddress localAddr;

    public DisconnectedChannelImpl2(SocketAddress localAddr) throws IOException {
        this.chan = DatagramChannel.open();
        this.localAddr = localAddr;
        // In blocking mode receive waits until a datagram arrives instead of returning null at
        // once.
        this.chan.configureBlocking(true);
    }

    public DisconnectedChannelImpl2(ProtocolFamily family, SocketAddress localAddr) throws IOException {
        this.chan = DatagramChannel.open(family);
        this.localAddr = localAddr;
        this.chan.configureBlocking(true);
    }

    @Override
    public void setReadTimeout(int timeout) {
        // timeout not supported
    }

    @Override
    public int getReadTimeout() {
        // -1 reports that no timeout is in effect, since setReadTimeout ignores its argument.
        return -1;
    }

    @Override
    public void open() throws IOException {
        // Binding happens here rather than in the constructor, so options a subclass constructor
        // sets, such as address reuse, take effect before the bind.
        this.chan.bind(localAddr);
    }

    @Override
    public SocketAddress receive(ByteBuffer buffer) throws IOException {
        // Returns the sender's address once a datagram has been copied into the buffer; bytes
        // beyond the buffer's remaining space are discarded.
        return this.chan.receive(buffer);
    }

    @Override
    public int send(ByteBuffer buffer, SocketAddress address) throws IOException {
        return this.chan.send(buffer, address);
    }

    @Override
    public int getLocalPort() {
        // Returns -1 until open() has bound the socket.
        return chan.socket().getLocalPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return chan.socket().getLocalAddress();
    }

    @Override
    public void close() throws IOException {
        this.chan.close();
    }

}
