/*
 * Holds the server id and password secret, plus an address of hostname, IPv4 bytes, plain port and
 * TLS port, which only the full constructor fills.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.ServerSecret;
import com.talnevik.toolkit.IP;

import java.util.UUID;

public class ServerStatus
{
	public final UUID serverId;
	public final ServerSecret password;
	/**
	 * below fields are left empty by the short constructor
	 */
	public final String hostname;
	public final byte[] ip;
	public final int port;
	public final int tlsPort;

	public ServerStatus(UUID serverId, ServerSecret password)
	{
		this(serverId, password, null, null, 0, 0);
	}

	public ServerStatus(UUID serverId, ServerSecret password, String hostname, byte[] ip, int port, int tlsPort)
	{
		this.serverId = serverId;
		this.password = password;
		this.hostname = hostname;
		this.ip = ip;
		this.port = port;
		this.tlsPort = tlsPort;
	}

	public String getAddressString()
	{
		return this.hostname + ":" + IP.toIPv4String(this.ip) + ":" + this.port + ":" + this.tlsPort;
	}
}
