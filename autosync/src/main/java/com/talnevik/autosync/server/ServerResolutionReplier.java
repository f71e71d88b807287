/*
 * Replies to multicast discovery broadcasts so that clients can find this server. The constructor
 * trims the name and builds a BroadcastReceiver on the protocol's multicast address, port and
 * magic number. start, stop and setListenOnLoopback pass straight through to that receiver. For a
 * given network interface, buildMessageHandler collects that interface's addresses into a
 * ResolutionMessageHandler, which also carries the server id, the name and both ports. getListener
 * attaches a listener to each connection that logs abnormal disconnects.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.proto.Protocol;
import com.talnevik.toolkit.cnx.BroadcastReceiver;
import com.talnevik.toolkit.cnx.BroadcastReceiverHelper;
import com.talnevik.toolkit.cnx.Connection;
import com.talnevik.toolkit.cnx.ConnectionListener;
import com.talnevik.toolkit.cnx.DisconnectedMessageHandler;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

public class ServerResolutionReplier implements BroadcastReceiverHelper
{
	private static final Log log = Logr.get(ServerResolutionReplier.class);

	private final UUID serverId;
	private final String serverName;
	private final int serverPort;
	private final int tlsServerPort;
	private final BroadcastReceiver receiver;

	public ServerResolutionReplier(UUID serverId, String serverName, int serverPort, int tlsServerPort)
	{
		this.serverId = serverId;
		// The name is trimmed once here, so every handler built later gets the same name of at
		// most 128 characters.
		this.serverName = normalizeName(serverName);
		this.serverPort = serverPort;
		this.tlsServerPort = tlsServerPort;
		// This object is passed in as the helper, so the receiver gets both its handlers and its
		// connection listeners from here.
		this.receiver = new BroadcastReceiver(Protocol.MULTICAST_ADDR, Protocol.MULTICAST_PORT, Protocol.MAGIC_NUMBER, this);
	}

	public void setListenOnLoopback(boolean listenOnLoopback)
	{
		receiver.setListenOnLoopback(listenOnLoopback);
	}

	public void start()
	{
		receiver.start();
	}

	public void stop()
	{
		receiver.stop(false);
	}

	@Override
	public ConnectionListener getListener(Connection cnx)
	{
		// Each connection gets its own listener that holds the connection, so the disconnect log
		// names which connection was lost.
		return new CnxListener(cnx);
	}


	/*
		Implements BroadcastReceiverHelper
	 */
	@Override
	public DisconnectedMessageHandler buildMessageHandler(NetworkInterface networkInterface)
	{
		// If an interface has several addresses of one family, the last one enumerated wins. Every
		// non-IPv4 address counts as ipv6. A family with no address stays null.
		byte[] ipv4 = null;
		byte[] ipv6 = null;
		Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
		while (addresses.hasMoreElements())
		{
			InetAddress address = addresses.nextElement();
			if (address instanceof Inet4Address)
			{
				ipv4 = address.getAddress();
			}
			else
			{
				ipv6 = address.getAddress();
			}
		}

		// Both ports are passed to each handler, even when the interface has only one address
		// family.
		return new ResolutionMessageHandler(serverId, serverName, ipv4, ipv6, serverPort, tlsServerPort);
	}

	private static String normalizeName(String name)
	{
		// Keeps the last 128 characters: a 200-character name becomes characters 72 to 199. Null
		// passes through unchanged.
		if (name != null && name.length() > 128)
		{
			name = name.substring(name.length() - 128, name.length());
		}
		return name;
	}

	private class CnxListener implements ConnectionListener
	{
		private final Connection cnx;

		public CnxListener(Connection cnx)
		{
			this.cnx = cnx;
		}

		@Override
		public void onDisconnect(Throwable cause)
		{
			// Only abnormal disconnects, those with a non-null cause, are logged.
			if (cause != null)
			{
				log.e("Connection lost: ", cnx);
			}
		}
	}
}
