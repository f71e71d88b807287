/*
 * Contract for a datagram channel without a fixed peer: receive reports the sender's address, and
 * send takes the destination on every call.
 */
package com.talnevik.toolkit.cnx.chan;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public interface DisconnectedChannel extends Closeable {

    void open() throws IOException;

    InetAddress getLocalAddress();

    int getLocalPort();

    SocketAddress receive(ByteBuffer buf) throws IOException;

    int send(ByteBuffer buf, SocketAddress to) throws IOException;

    void setReadTimeout(int timeout) throws IOException;

    int getReadTimeout() throws IOException;
}
