/*
 * A blocking source of incoming TCP channels: open binds to a port, optionally on one address, and
 * then each accept call waits for one connection and returns it.
 */
package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.cnx.chan.TCPChannel;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

public interface BlockingCnxAcceptor extends Closeable {
    void open(int port) throws IOException;

    void open(InetAddress host, int port) throws IOException;

    /**
     * @return the accepted TCP channel
     */
    TCPChannel accept() throws IOException;

    int getLocalPort();
    
    boolean isTLS();
}
