package com.talnevik.autosync;

import com.talnevik.autosync.client.ConnectionInfo;
import com.talnevik.autosync.client.ServerAddress;
import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.autosync.proto.Protocol;
import com.talnevik.toolkit.cnx.ConnectionMode;
import com.talnevik.toolkit.cnx.Disconnection;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.cnx.SimpleTCPConnection;
import com.talnevik.toolkit.cnx.TCPConnection;
import com.talnevik.toolkit.cnx.UDPConnection;
import com.talnevik.toolkit.cnx.chan.DisconnectedChannelImpl;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.cnx.chan.TCPChannelImpl;
import com.talnevik.toolkit.sec.cnx.PSK;
import com.talnevik.toolkit.sec.cnx.PSKProvider;
import com.talnevik.toolkit.sec.cnx.SimplePSKProvider;
import com.talnevik.toolkit.sec.cnx.chan.TLSPSKChannel;
import com.talnevik.toolkit.sec.cnx.chan.TLSVersion;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Build connections, configure them and provide wrappers, if required
 */
public class ConnectionFactory {

	/**
	 * UDP endpoints use this as their read buffer size, and the write-only endpoint uses it as its
	 * buffer size.
	 */
	public static final int UDP_BUFFER_SIZE = 1024;

	/*
	TCP configuration constants
	 */
	private static final int TCP_TIMEOUT = 60000;
	/**
	 * Up to 10 outgoing messages can be queued per connection.
	 */
	private static final int TCP_WRITE_MSG_CAPACITY = 10;
	/**
	 * 1 MiB is 1048576 bytes, 16 fewer than MsgSize.MAX_MSG_SIZE (1048592); the 16 MiB maximum is
	 * well above it.
	 */
	private static final int TCP_READ_BUFFER_INIT = 1024 * 1024;
	private static final int TCP_READ_BUFFER_MAX = 16 * 1024 * 1024;

	/**
	 * Builds TCP client instance according to params
	 *
	 * @param sd config of the client
	 * @param wrapper msg wrapper with specific format
	 * @return configured TCP client
	 */
	public static TCPConnection buildTCPClient(ServerDescriptor sd, MessageHandler wrapper) {

		ServerAddress address = sd.getAddress();
		boolean useTLS = sd.shouldUseTLS();
		// The TLS flag affects both the socket address and the connection name.
		InetSocketAddress socketAddress = address.toSocketAddress(useTLS);

		TCPChannel channel = useTLS
			? buildTLSChannel(socketAddress, sd)
			: new TCPChannelImpl(socketAddress);

		// The last argument is false here and true in buildTCPServer; timeout and buffer settings
		// are the same on both sides.
		TCPConnection conn = new TCPConnection("Clt<>" + address.toIPString(useTLS), channel, wrapper, Protocol.MAGIC_NUMBER, false);
		conn.setTimeout(TCP_TIMEOUT);
		conn.setWriterMsgCapacity(TCP_WRITE_MSG_CAPACITY);
		conn.setInitReadBufferSize(TCP_READ_BUFFER_INIT);
		conn.setMaxReadBufferSize(TCP_READ_BUFFER_MAX);
		return conn;
	}

	private static TCPChannel buildTLSChannel(InetSocketAddress socketAddress, ServerDescriptor sd) {
		short protocolVersion  = sd.getProtocolVersion();
		// A protocol version above 6 selects TLS_13, exactly 6 selects TLS_12, and anything lower
		// selects TLS_11_12. For example, 7 gives TLS_13 and 5 gives TLS_11_12.
		TLSVersion tls = protocolVersion > 6
			? TLSVersion.TLS_13
			: protocolVersion == 6
				? TLSVersion.TLS_12
				: TLSVersion.TLS_11_12;
		// The pre-shared keys are derived from the server's password secret.
		PSKProvider keys = buildKeyProvider(sd.getPassword());
		return new TLSPSKChannel(
				socketAddress,
				keys,
				tls);
	}

	/**
	 * Builds PSKProvider based on the given configuration
	 *
	 * @param ss given config
	 * @return preconfigured PSKProvider
	 */
	public static PSKProvider buildKeyProvider(ServerSecret ss) {

		// The SHA-1 key with an empty identity is passed separately from the offer list. It is
		// null when the secret has no SHA-1 part.
		PSK sha1 = ss.hasSha1() ? new PSK(new byte[0], ss.sha1()) : null;

		// The SHA-256 key (identity byte 2) is offered before the SHA-1 key (identity byte 1).
		// With neither hash present, the offer list is empty.
		List<PSK> offer = new ArrayList<>(2);
		if (ss.hasSha256()) offer.add(new PSK(new byte[]{2}, ss.sha256()));
		if (ss.hasSha1()) offer.add(new PSK(new byte[]{1}, ss.sha1()));

		return new SimplePSKProvider(sha1, offer);
	}

	/**
	 * Builds the server side over an existing channel, with the same timeout and buffers as
	 * buildTCPClient.
	 */
	public static TCPConnection buildTCPServer(String name, TCPChannel channel, MessageHandler wrapper) {

		TCPConnection conn = new TCPConnection(name, channel, wrapper, Protocol.MAGIC_NUMBER, true);
		conn.setTimeout(TCP_TIMEOUT);
		conn.setWriterMsgCapacity(TCP_WRITE_MSG_CAPACITY);
		conn.setInitReadBufferSize(TCP_READ_BUFFER_INIT);
		conn.setMaxReadBufferSize(TCP_READ_BUFFER_MAX);
		return conn;
	}

	/*
	TCP configuration constants for simple connection
	 */
	private static final int SIMPLE_TCP_TIMEOUT = 5000;
	/**
	 * Simple connections use 1 KiB read and write buffers and a 5 s timeout, so they suit only
	 * small requests.
	 */
	private static final int SIMPLE_TCP_BUF_SIZE = 1024;

	/**
	 * Builds minimal TCP client instance
	 *
	 * @param address address of the server
	 * @param port port at the server
	 * @return TCP client, configured for a small requests to server
	 */
	public static SimpleTCPConnection buildSimpleTCPClient(InetAddress address, int port) {

		TCPChannelImpl channel = new TCPChannelImpl(new InetSocketAddress(address, port));
		return new SimpleTCPConnection(channel, Protocol.MAGIC_NUMBER,
			false, SIMPLE_TCP_TIMEOUT, SIMPLE_TCP_BUF_SIZE, SIMPLE_TCP_BUF_SIZE);
	}

	/**
	 * Builds minimal TCP client instance
	 *
	 * @param info information, where the server could be found
	 * @return TCP client, configured for a small requests to server
	 * @throws UnknownHostException if ip address is unknown
	 */
	public static SimpleTCPConnection buildSimpleTCPClient(ConnectionInfo info) throws UnknownHostException {

		// Resolving the host here can throw UnknownHostException.
		InetSocketAddress address = info.toSocketAddress();
		TCPChannelImpl channel = new TCPChannelImpl(address);
		return new SimpleTCPConnection(channel, Protocol.MAGIC_NUMBER,
			false, SIMPLE_TCP_TIMEOUT, SIMPLE_TCP_BUF_SIZE, SIMPLE_TCP_BUF_SIZE);
	}

	/**
	 * Builds minimal TCP server instance
	 *
	 * @param channel base TCP channel
	 * @return TCP server, configured for a small requests from clients
	 */
	public static SimpleTCPConnection buildSimpleTCPServer(TCPChannel channel) {

		return new SimpleTCPConnection(channel, Protocol.MAGIC_NUMBER,
			true, SIMPLE_TCP_TIMEOUT, SIMPLE_TCP_BUF_SIZE, SIMPLE_TCP_BUF_SIZE);
	}

	/**
	 * Creates a simple read-only UDP endpoint
	 *
	 * @param name connection name
	 * @param wrapper message wrapper
	 * @return read-only connection
	 * @throws IOException if failed to open UDP channel
	 */
	public static UDPConnection buildReadOnlyUDP(String name, MessageHandler wrapper) throws IOException {

		// The endpoint has zero ports and no remote address, and it only reads, into a 1 KiB
		// buffer.
		UDPConnection conn = new UDPConnection(name, 0, null, 0, wrapper, Protocol.MAGIC_NUMBER, ConnectionMode.READ);
		conn.setReadBufferSize(UDP_BUFFER_SIZE);
		return conn;
	}

	/**
	 * Creates special UDP endpoint for writing into unregistered clients
	 *
	 * @return write-only UDP endpoint
	 * @throws SocketException if failed to open channel
	 */
	public static Disconnection buildWriteOnlyUDP() throws SocketException {

		return new Disconnection(new DisconnectedChannelImpl(), Protocol.MAGIC_NUMBER, UDP_BUFFER_SIZE);
	}
}
