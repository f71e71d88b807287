/*
 * Blocking message connection over a TCPChannel: connect opens the channel and sends this side's
 * handshake, and the first read consumes the peer's reply before any message is delivered.
 * Messages are framed by a 4-byte length prefix and are built in, or parsed from, two fixed
 * buffers. readBuffer stays compacted between reads, so bytes already received for the next
 * message are kept. Any write or read failure closes the connection, notifies the listener once
 * and rethrows.
 */
package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.cnx.writer.Writable;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class SimpleTCPConnection implements Connection
{
	private static final int DEFAULT_TIMEOUT = 5000;
	private static final int DEFAULT_BUF_SIZE = 65536;

	private final TCPChannel chan;
	private final int magicNumber;
	private final int timeout;
	private final boolean isServer;
	private final ByteBuffer readBuffer;
	private final ByteBuffer writeBuffer;

	/**
	 * True after each connect until the next read consumes the peer's handshake.
	 */
	private boolean firstRead;
	private boolean closed;

	private ConnectionListener listener;

	public SimpleTCPConnection(TCPChannel chan, int magicNumber, boolean isServer)
	{
		this(chan, magicNumber, isServer, DEFAULT_TIMEOUT, DEFAULT_BUF_SIZE, DEFAULT_BUF_SIZE);
	}

	public SimpleTCPConnection(TCPChannel chan, int magicNumber, boolean isServer, int timeout, int readBufferSize, int writeBufferSize)
	{
		this.chan = chan;
		this.magicNumber = magicNumber;
		this.timeout = timeout;
		this.isServer = isServer;

		readBuffer = ByteBuffer.allocate(readBufferSize);
		writeBuffer = ByteBuffer.allocate(writeBufferSize);
	}

	//
	//  Connection implementation
	//
	public void connect() throws IOException
	{
		doConnect();
	}

	public void connect(ConnectionListener listener)
	{
		this.listener = listener;

		try
		{
			doConnect();
		}
		catch (IOException e)
		{
			// With no listener the failure is wrapped as unchecked, since this overload declares
			// no IOException.
			if (listener == null)
				throw new RuntimeException(e);
			else
				listener.onDisconnect(e);
		}
	}

	private void doConnect() throws IOException
	{
		// Resetting both flags lets the object be connected again after a close.
		firstRead = true;
		closed = false;
		chan.setReadTimeout(timeout);
		chan.open(ConnectionMode.READ_WRITE, timeout);
		writeBuffer.clear();
		if (isServer)
		{
			// The server sends its magic number and -1 as timeout (8 bytes); the client sends only
			// its magic number (4 bytes).
			TCPHandshake.serverWrite(writeBuffer, magicNumber, -1);
		}
		else
		{
			TCPHandshake.clientWrite(writeBuffer, magicNumber);
		}
		writeBuffer.flip();
		chan.write(writeBuffer);
	}

	public MessageWriter buildWriter(int minMsgSize, int maxMsgSize)
	{
		throw new UnsupportedOperationException();
	}

	public int getLocalPort()
	{
		return chan.getLocalPort();
	}

	public InetAddress getLocalAddress()
	{
		return chan.getLocalAddress();
	}

	public void close()
	{
		doClose(null);
	}

	public void close(Throwable e, boolean joinWorkers)
	{
		doClose(e);
	}

	private void doClose(Throwable e)
	{
		Close.close(chan);
		// Ends doRead's loop; clearing the listener makes onDisconnect fire at most once per
		// connect.
		closed = true;
		if (listener != null)
		{
			listener.onDisconnect(e);
			listener = null;
		}
	}

	//
	//  Public methods
	//
	public void write(Writable writable) throws IOException
	{
		try
		{
			writeBuffer.clear();
			// Reserves the header, then patches the body length in with an absolute put; e.g. a
			// 10-byte body leaves position 14, header value 10, and 14 bytes sent.
			writeBuffer.position(TransportIO.TCP_HEADER_SIZE);
			writable.writeTo(writeBuffer);
			writeBuffer.putInt(0, writeBuffer.position() - TransportIO.TCP_HEADER_SIZE);
			writeBuffer.flip();
			chan.write(writeBuffer);
		}
		catch (Exception e)
		{
			doClose(e);
			throw e;
		}
	}

	public ByteBuffer write(ByteBuffer buffer) throws IOException
	{
		try
		{
			writeBuffer.clear();
			writeBuffer.putInt(buffer.remaining());
			// Drains the caller's buffer, so it is returned with nothing remaining.
			writeBuffer.put(buffer);
			writeBuffer.flip();
			chan.write(writeBuffer);
			return buffer;
		}
		catch (Exception e)
		{
			doClose(e);
			throw e;
		}
	}

	public boolean read(MessageHandler handler) throws Exception
	{
		return read(handler, false);
	}

	public boolean read(MessageHandler handler, boolean allowEmpty) throws Exception
	{
		try
		{
			return doRead(handler, allowEmpty);
		}
		catch (Exception e)
		{
			doClose(e);
			throw e;
		}
	}

	private boolean doRead(MessageHandler handler, boolean allowEmpty) throws Exception
	{
		boolean msgProcessed = false;

		if (firstRead)
		{
			readBuffer.clear();
			if (isServer)
			{
				TCPHandshake.serverRead(chan, readBuffer, magicNumber);
			}
			else
			{
				TCPHandshake.clientRead(chan, readBuffer, magicNumber);
			}
			firstRead = false;

			// msg may be already present in return of handshake
			if ((readBuffer.remaining() >= TransportIO.TCP_HEADER_SIZE))
			{
				msgProcessed = processMsg(handler, allowEmpty);
			}
			readBuffer.compact();
		}
		else if (readBuffer.position() >= TransportIO.TCP_HEADER_SIZE)
		{
			readBuffer.flip();
			msgProcessed = processMsg(handler, allowEmpty);
			readBuffer.compact();
		}

		// Loops until one whole message is handled, or until end of stream (-1) closes the
		// connection, in which case false is returned.
		while (!msgProcessed && !closed)
		{
			final int nread = chan.read(readBuffer);
			if (readBuffer.position() >= TransportIO.TCP_HEADER_SIZE)
			{
				readBuffer.flip();
				msgProcessed = processMsg(handler, allowEmpty);
				readBuffer.compact();
			}
			if (nread == -1)
			{
				doClose(null);
			}
		}
		return msgProcessed;
	}

	private boolean processMsg(MessageHandler handler, boolean allowEmpty) throws Exception
	{
		readBuffer.mark();
		final int msgLength = readBuffer.getInt();
		// A zero length is rejected unless allowEmpty; its header is already consumed, so the
		// following compact discards it.
		if (msgLength == 0 && !allowEmpty)
		{
			return false;
		}
		else if (msgLength <= readBuffer.remaining())
		{
			final int start = readBuffer.position();
			handler.handle(msgLength, readBuffer);
			// The handler must consume exactly msgLength bytes, or the framing would be lost.
			if (readBuffer.position() == start + msgLength)
				return true;
			else
				throw new IllegalStateException("Read " + (readBuffer.position() - start) + " byte(s) instead of " + msgLength);
		}
		else
		{
			// Rewinds to before the length so the partial message is parsed again once more bytes
			// arrive; with the default 65536 capacity, any length above 65532 can never fit and
			// fails.
			readBuffer.reset();
			if (msgLength + TransportIO.TCP_HEADER_SIZE > readBuffer.capacity())
				throw new RuntimeException(this + " Message too big (" + (msgLength + TransportIO.TCP_HEADER_SIZE) + ")!");
			return false;
		}
	}
}
