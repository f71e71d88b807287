/*
 * Performs the connection handshake for either role. The server sends its magic number and channel
 * timeout and expects the client's magic number back; the client sends its magic number and adopts
 * the server's timeout. After a successful exchange, each role sets the writer's keepalive to half
 * the timeout and starts the writer. The static helpers are shared with SimpleTCPConnection, which
 * runs the same exchange without a writer.
 */
package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.cnx.writer.TCPWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class TCPHandshake
{
	protected final TCPWriter writer;
	protected final int magicNumber;
	protected int chanTimeout;

	/**
	 * Private, so only the two nested roles can extend it; chanTimeout starts at -1, which gives
	 * no keepalive.
	 */
	private TCPHandshake(TCPWriter writer, int magicNumber)
	{
		this.writer = writer;
		this.magicNumber = magicNumber;
		this.chanTimeout = -1;
	}

	public void setChannelTimeout(int timeout)
	{
		this.chanTimeout = timeout;
	}

	public abstract void connect(TCPChannel chan, ByteBuffer buffer) throws Exception;

	public static TCPHandshake buildServer(TCPWriter writer, int magicNumber)
	{
		return new SrvHandshake(writer, magicNumber);
	}

	public static TCPHandshake buildClient(TCPWriter writer, int magicNumber)
	{
		return new CltHandshake(writer, magicNumber);
	}

	static void serverWrite(ByteBuffer buffer, int magicNumber, int timeout)
	{
		buffer.putInt(magicNumber);
		buffer.putInt(timeout);
	}

	static void serverRead(TCPChannel chan, ByteBuffer buffer, int magicNumber) throws IOException
	{
		// Reads until at least the 4-byte magic number has arrived; any extra bytes stay after the
		// position for the caller.
		do
		{
			final int nread = chan.read(buffer);
			if (nread < 0)
				throw new IOException("Failed to read handshake message.");
		}
		while (buffer.position() < Integer.SIZE / Byte.SIZE);

		buffer.flip();
		final int magic = buffer.getInt();
		if (magic != magicNumber)
		{
			// Rewinds so the received value can be reported in the error.
			buffer.position(0);
			throw new IOException("Wrong magic number: " + buffer.getInt() + " (expected: " + magicNumber + ")");
		}
	}

	static void clientWrite(ByteBuffer buffer, int magicNumber)
	{
		buffer.putInt(magicNumber);
	}

	static int clientRead(TCPChannel chan, ByteBuffer buffer, int magicNumber) throws IOException
	{
		do
		{
			final int nread = chan.read(buffer);
			if (nread < 0)
				throw new IOException("Failed to read handshake message.");
		}
		while (buffer.position() < 2 * Integer.SIZE / Byte.SIZE);

		buffer.flip();
		final int magic = buffer.getInt();
		if (magic != magicNumber)
		{
			buffer.position(0);
			throw new IOException("Wrong magic number: " + buffer.getInt() + " (expected: " + magicNumber + ")");
		}

		return buffer.getInt();
	}

	private static int computeKeepalivePeriod(int timeout)
	{
		// E.g. 10000 gives a 5000 keepalive; zero or a negative value gives -1.
		return (timeout > 0) ? timeout / 2 : -1;
	}

	private static class SrvHandshake extends TCPHandshake
	{
		private SrvHandshake(TCPWriter writer, int magicNumber)
		{
			super(writer, magicNumber);
		}

		public void connect(TCPChannel chan, ByteBuffer buffer) throws Exception
		{
			chan.setReadTimeout(chanTimeout);
			chan.open(ConnectionMode.READ_WRITE, chanTimeout);

			// buffer must be empty on entry, since everything up to its position is flipped and
			// sent.
			serverWrite(buffer, magicNumber, chanTimeout);
			buffer.flip();
			chan.write(buffer);

			buffer.clear();
			serverRead(chan, buffer, magicNumber);

			writer.setKeepAlivePeriod(computeKeepalivePeriod(chanTimeout));
			writer.start();
		}
	}

	private static class CltHandshake extends TCPHandshake
	{
		private CltHandshake(TCPWriter writer, int magicNumber)
		{
			super(writer, magicNumber);
		}

		public void connect(TCPChannel chan, ByteBuffer buffer) throws Exception
		{
			chan.setReadTimeout(chanTimeout);
			chan.open(ConnectionMode.READ_WRITE, chanTimeout);

			clientWrite(buffer, magicNumber);
			buffer.flip();
			chan.write(buffer);

			buffer.clear();
			// Shadows the field: the server's timeout, not the local one, sets this side's read
			// timeout and keepalive.
			int chanTimeout = clientRead(chan, buffer, magicNumber);

			chan.setReadTimeout(chanTimeout);
			writer.setKeepAlivePeriod(computeKeepalivePeriod(chanTimeout));
			writer.start();
		}
	}
}
