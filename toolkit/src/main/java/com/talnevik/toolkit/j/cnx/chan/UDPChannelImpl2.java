/*
 * Wraps a blocking DatagramChannel as a UDP endpoint that, given a remote address, is connected to
 * that one peer, so read and write exchange datagrams only with it. The constructor just stores
 * the addresses and opens the channel; open() then binds and connects. Timeouts are accepted but
 * never applied.
 */
package com.talnevik.toolkit.j.cnx.chan;

import com.talnevik.toolkit.cnx.chan.UDPChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class UDPChannelImpl2 implements UDPChannel {

    private final SocketAddress localAddr;
    private final SocketAddress remoteAddr;
    private final DatagramChannel chan;

    public UDPChannelImpl2(SocketAddress localAddr, SocketAddress remoteAddr) throws IOException {
        this.remoteAddr = remoteAddr;
        this.localAddr = localAddr;
        this.chan = DatagramChannel.open();
    }

    @Override
    public int getLocalPort() {
        return this.chan.socket().getLocalPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return this.chan.socket().getLocalAddress();
    }

    @Override
    public void setTimeout(int timeout) {
        // timeout not supported
    }

    @Override
    public int getTimeout() {
        // -1 reports that no timeout is in effect.
        return -1;
    }

    @Override
    public void open() throws IOException {
        this.chan.configureBlocking(true);
        // Skipping the bind is allowed because connect binds an unbound socket to an automatically
        // assigned address.
        if (this.localAddr != null) {
            this.chan.bind(this.localAddr);
        }
        if (this.remoteAddr != null) {
            // Connecting filters incoming datagrams to those from remoteAddr and is required for
            // read and write, which otherwise throw NotYetConnectedException.
            this.chan.connect(this.remoteAddr);
        }
    }

    @Override
    public int read(ByteBuffer buf) throws IOException {
        // Each call takes one whole datagram; bytes beyond the buffer's remaining space are
        // discarded.
        return this.chan.read(buf);
    }

    @Override
    public int write(ByteBuffer buf) throws IOException {
        return this.chan.write(buf);
    }

    @Override
    public boolean isOpen() {
        return this.chan.isOpen();
    }

    @Override
    public void close() throws IOException {
        this.chan.close();
    }

}
