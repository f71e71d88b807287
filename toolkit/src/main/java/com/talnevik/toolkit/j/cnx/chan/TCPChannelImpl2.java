/*
 * Wraps a SocketChannel as a TCP connection. Constructors either open a fresh channel with
 * optional local and remote addresses, or adopt an existing channel with no addresses. open() sets
 * blocking mode, binds if a local address was given and connects if a remote one was given. After
 * that, read and write pass straight through to the channel. Read timeouts are accepted but never
 * applied.
 */
package com.talnevik.toolkit.j.cnx.chan;

import com.talnevik.toolkit.cnx.ConnectionMode;
import com.talnevik.toolkit.cnx.chan.TCPChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Channel implementation which delegates to the standard {@link java.nio.channels} library.
 */
public class TCPChannelImpl2 implements TCPChannel {

    private final SocketChannel chan;
    private final SocketAddress localAddr;
    private final SocketAddress remoteAddr;

    public TCPChannelImpl2(SocketAddress remoteAddr) throws IOException {
        // With a null local address the system picks the local address and port during connect.
        this(null, remoteAddr);
    }

    public TCPChannelImpl2(SocketAddress localAddr, SocketAddress remoteAddr) throws IOException {
        this.chan = SocketChannel.open();
        this.localAddr = localAddr;
        this.remoteAddr = remoteAddr;
    }

    public TCPChannelImpl2(SocketChannel chan) {
        this.chan = chan;
        // With both addresses null, open() only sets blocking mode and leaves the adopted
        // channel's binding and connection as they are.
        this.localAddr = null;
        this.remoteAddr = null;
    }

    @Override
    public void open(ConnectionMode mode, int timeout) throws IOException {
        // Blocking mode must come first: the socket adaptor's connect throws
        // IllegalBlockingModeException on a non-blocking channel.
        this.chan.configureBlocking(true);
        if (this.localAddr != null) {
            this.chan.bind(this.localAddr);
        }
        // A negative timeout becomes 0, which waits without limit.
        if (this.remoteAddr != null) {
            // The socket adaptor is used because SocketChannel.connect takes no timeout; here 5000
            // means failing with SocketTimeoutException after 5 seconds.
            this.chan.socket().connect(this.remoteAddr, Math.max(timeout, 0));
        }
    }

    @Override
    public void setReadTimeout(int timeout) {

    }

    @Override
    public int getReadTimeout() {
        // -1 reports that no read timeout is in effect.
        return -1;
    }

    @Override
    public int read(ByteBuffer buf) throws IOException {
        // Blocks until at least one byte arrives; returns -1 once the peer has closed its side.
        return this.chan.read(buf);
    }

    @Override
    public boolean isOpen() {
        return this.chan.isOpen();
    }

    @Override
    public void close() throws IOException {
        this.chan.close();
    }

    @Override
    public int write(ByteBuffer buf) throws IOException {
        // In blocking mode the call returns only after all remaining bytes of buf are written.
        return this.chan.write(buf);
    }

    @Override
    public InetAddress getLocalAddress() {
        return this.chan.socket().getLocalAddress();
    }

    @Override
    public InetAddress getRemoteAddress() {
        // Null while the socket is unconnected; getRemotePort likewise returns 0 in that state.
        return this.chan.socket().getInetAddress();
    }

    @Override
    public int getLocalPort() {
        return chan.socket().getLocalPort();
    }

    @Override
    public int getRemotePort() {
        return chan.socket().getPort();
    }

    @Override
    public String toString() {
        return this.chan.toString();
    }
}
