/*
 * Binds a UDP channel to a local port and, optionally, a remote endpoint, then creates a reader
 * and a writer only for the directions the connection mode allows. The abstract base drives the
 * lifecycle through the openChannel and closeChannel hooks, while the local port and address are
 * read straight from the channel. Both workers receive the same channel and magic number, with
 * this connection as their owner.
 */
package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.chan.UDPChannel;
import com.talnevik.toolkit.cnx.chan.UDPChannelImpl;
import com.talnevik.toolkit.cnx.reader.UDPReader;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.cnx.writer.UDPWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UDPConnection extends AbstractUDPConnection
{
	/**
	 * One channel shared by the reader, the writer and the open and close hooks.
	 */
	private final UDPChannel chan;

	public UDPConnection(String name, int localPort, InetAddress remoteAddress, int remotePort, MessageHandler handler, int magicNumber, ConnectionMode mode) throws IOException
	{
		// The channel is built before delegating, so a socket failure while creating it surfaces
		// here as an IOException.
		this(name, buildChannel(localPort, remoteAddress, remotePort), handler, magicNumber, mode);
	}

	public UDPConnection(String name, UDPChannel chan, MessageHandler handler, int magicNumber, ConnectionMode mode)
	{
		super(name);
		this.chan = chan;
		// A reader or writer exists only if the mode needs it. Otherwise the field stays null and
		// the setters below do nothing.
		this.reader = mode.isRead() ? new UDPReader(name + "-reader", this, chan, handler, magicNumber) : null;
		this.writer = mode.isWrite() ? new UDPWriter(name + "-writer", this, chan, magicNumber) : null;
	}

	//
	//  Public methods
	//
	public void setReadBufferSize(int bufferSize)
	{
		if (reader != null)
			((UDPReader) reader).setBufferSize(bufferSize);
	}

	public void setWriterMsgCapacity(int msgCapacity)
	{
		if (writer != null)
			((UDPWriter) writer).setMsgCapacity(msgCapacity);
	}

	//
	// AbstractUDPConnection implementation
	//
	protected void openChannel() throws IOException
	{
		chan.open();
	}

	protected void closeChannel()
	{
		Close.close(chan);
	}

	//
	// Connection implementation
	//
	public int getLocalPort()
	{
		return chan.getLocalPort();
	}

	public InetAddress getLocalAddress()
	{
		return chan.getLocalAddress();
	}

	public MessageWriter buildWriter(int minMsgSize, int maxMsgSize)
	{
		return writer.getSession(minMsgSize, maxMsgSize);
	}

	private static UDPChannel buildChannel(int port, InetAddress remoteAddress, int remotePort) throws SocketException
	{
		// With no remote address, no remote endpoint is given to the channel and remotePort is
		// ignored.
		return (remoteAddress == null) ?
				new UDPChannelImpl(new InetSocketAddress(port), null) :
				new UDPChannelImpl(new InetSocketAddress(port), new InetSocketAddress(remoteAddress, remotePort));
	}
}
