/*
 * Listens on a TCP port and wraps each accepted socket in a server-side TLS channel authenticated
 * by pre-shared keys. The constructor creates an unbound server socket, open binds it, and accept
 * blocks for a connection. The returned channel does no handshake until its own open is called.
 * close shuts the listening socket, which turns a blocked accept into a ClosedChannelException.
 */
package com.talnevik.toolkit.sec.cnx;

import com.talnevik.toolkit.cnx.BlockingCnxAcceptor;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.sec.cnx.chan.TLSPSKServerChannel;
import com.talnevik.toolkit.sec.cnx.chan.TLSVersion;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;

public class PSKCnxAcceptor implements BlockingCnxAcceptor {

	private final PSKProvider keyProvider;
	private final TLSVersion tlsVersion;
	private final ServerSocket sock;

	public PSKCnxAcceptor(PSKProvider keyProvider, TLSVersion tlsVersion) throws IOException {
		this.keyProvider = keyProvider;
		this.tlsVersion = tlsVersion;
		sock = new ServerSocket();
	}

	@Override
	public void open(int port) throws IOException {
		open(null, port);
	}

	@Override
	public void open(InetAddress addr, int port) throws IOException {
		// A negative port becomes 0, which lets the system choose a free port that getLocalPort
		// reports after binding.
		if (port < 0) {
			port = 0;
		}
		sock.bind(new InetSocketAddress(addr, port));

	}

	@Override
	public TCPChannel accept() throws IOException {
		try {
			return new TLSPSKServerChannel(sock.accept(), keyProvider, tlsVersion);
		} catch (SocketException e) {
			// Closing the socket from another thread surfaces as SocketException, so it is
			// rethrown as ClosedChannelException to separate a shutdown from a network error.
			if (sock.isClosed()) {
				throw new ClosedChannelException();
			}
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		sock.close();
	}

	@Override
	public int getLocalPort() {
		return sock.getLocalPort();
	}

	@Override
	public boolean isTLS() {
		return true;
	}

	@Override
	public String toString() {
		return sock.toString();
	}
}
