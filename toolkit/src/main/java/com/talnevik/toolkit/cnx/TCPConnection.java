/*
 * Threaded message connection: a reader worker and a writer worker share one TCPChannel, and this
 * class, as their WorkerListener, counts how many are running. The handshake built for the chosen
 * role is handed to the reader, and connect starts only the reader. When a worker stops, the
 * channel is closed and the other worker is stopped. When the last one stops, the listener gets
 * the first recorded error, or null for a plain close.
 */
package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.AbstractWorker;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.LightException;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.cnx.chan.TCPChannelImpl;
import com.talnevik.toolkit.cnx.reader.TCPReader;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.cnx.writer.TCPWriter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class TCPConnection implements Connection, WorkerListener
{
	/**
	 * Sentinel recorded for a close without a cause, so it takes the first-error slot and is
	 * reported as null.
	 */
	private static final Exception CLOSED = new LightException("Connection closed");

	private final String name;
	private final TCPChannel chan;
	/**
	 * -1 until connect, then the number of running workers; nothing resets it to -1, so a
	 * connection can be connected only once.
	 */
	private final AtomicInteger workers;
	/**
	 * First error wins; later ones are dropped by compareAndSet(null, ...).
	 */
	private final AtomicReference<Throwable> error;

	private final TCPReader reader;
	private final TCPWriter writer;
	private final TCPHandshake handshake;

	private ConnectionListener listener;

	public TCPConnection(String name, int localPort, InetAddress node, int port, MessageHandler handler, int magicNb, boolean isServer)
	{
		this(name, buildChannel(localPort, node, port), handler, magicNb, isServer);
	}

	public TCPConnection(String name, TCPChannel chan, MessageHandler handler, int magicNb, boolean isServer)
	{
		this.name = name;
		this.chan = chan;

		this.writer = new TCPWriter(name + "-writer", this, chan);
		this.reader = new TCPReader(name + "-reader", this, chan, handler);

		this.handshake = (isServer) ?
				TCPHandshake.buildServer(writer, magicNb) :
				TCPHandshake.buildClient(writer, magicNb);
		this.reader.setHandshake(handshake);

		this.workers = new AtomicInteger(-1);
		this.error = new AtomicReference<Throwable>();
	}

	//
	//  Public methods
	//
	/**
	 * The channel timeout is the maximum period during which any data must be received,
	 * otherwise the connection is closed.
	 */
	public void setTimeout(int timeout)
	{
		handshake.setChannelTimeout(timeout);
	}

	public void setWriterMsgCapacity(int msgCapacity)
	{
		this.writer.setMsgCapacity(msgCapacity);
	}

	public void setInitReadBufferSize(int bufferSize)
	{
		this.reader.setInitBufferSize(bufferSize);
	}

	public void setMaxReadBufferSize(int bufferSize)
	{
		this.reader.setMaxBufferSize(bufferSize);
	}

	//
	//  Connection implementation
	//
	public void connect()
	{
		doConnect(null);
	}

	public void connect(ConnectionListener listener)
	{
		doConnect(listener);
	}

	private void doConnect(ConnectionListener listener)
	{
		if (!workers.compareAndSet(-1, 0))
			throw new IllegalStateException(this + " already connected.");
		this.listener = listener;
		this.reader.start();
	}

	public void close()
	{
		doClose(null, false);
	}

	public void close(Throwable e, boolean joinWorkers)
	{
		doClose(e, joinWorkers);
	}

	private void doClose(Throwable e, boolean joinWorkers)
	{
		if (e == null)
			e = CLOSED;
		// A close records CLOSED before any worker error arrives, so it reports null even if
		// workers then fail.
		error.compareAndSet(null, e);
		Close.close(chan);
		reader.stop(joinWorkers);
		writer.stop(joinWorkers);
	}

	//
	// WorkerListener implementation
	//
	public void onWorkerStart(AbstractWorker worker)
	{
		workers.incrementAndGet();
	}

	public void onWorkerStop(AbstractWorker worker, Throwable e)
	{
		if (e != null)
			error.compareAndSet(null, e);
		Close.close(chan);
		// The last worker to stop reports the disconnect; e.g. if only the reader ever started,
		// its stop takes the count from 1 to 0 and reports at once.
		if (workers.decrementAndGet() == 0)
		{
			if (listener != null)
			{
				e = error.get();
				if (e == CLOSED) e = null;
				listener.onDisconnect(e);
				listener = null;
			}
		}
		else if (worker == reader)
		{
			writer.stop(false);
		}
		else
		{
			reader.stop(false);
		}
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

	public String toString()
	{
		return getClass().getSimpleName() + "[" + name + "]";
	}

	private static TCPChannel buildChannel(int localPort, InetAddress node, int port)
	{
		// Binds locally to the wildcard address on localPort (0 lets the system choose) and
		// targets node:port.
		return new TCPChannelImpl(new InetSocketAddress(localPort), new InetSocketAddress(node, port));
	}
}
