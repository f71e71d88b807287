/*
 * Holds a server address as raw IP bytes plus a port, with an optional network name, and turns it
 * into a socket address or an ip:port string.
 */
package com.talnevik.autosync.client;

import com.talnevik.toolkit.IP;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class ConnectionInfo {
	public final byte[] ip;
	public final int port;
	private String ssid;

	public ConnectionInfo(final byte[] _ip, final int _port) {
		ip = _ip;
		port = _port;
	}

	public void setSsid(final String _ssid) {
		ssid = _ssid;
	}

	public String getSsid() {
		return ssid;
	}

	public InetSocketAddress toSocketAddress() throws UnknownHostException {
		// getByAddress accepts 4- or 16-byte arrays and throws UnknownHostException for any other
		// length.
		final var addr = InetAddress.getByAddress(ip);
		return new InetSocketAddress(addr, port);
	}

	@Override
	public String toString() {
		// 21 fits the longest IPv4 form: 15 address characters, a colon and a 5-digit port; longer
		// forms just grow the builder.
		final var sb = new StringBuilder(21);
		IP.appendIP(sb, ip);
		sb.append(':');
		sb.append(port);
		return sb.toString();
	}
}
