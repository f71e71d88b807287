/*
 * Contract for a datagram byte channel that adds an open step, local address queries and a timeout
 * setting.
 */
package com.talnevik.toolkit.cnx.chan;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ByteChannel;

public interface UDPChannel extends ByteChannel {

    void open() throws IOException;

    int getLocalPort();

    InetAddress getLocalAddress();

    void setTimeout(int timeout) throws IOException;

    int getTimeout() throws IOException;
}
