/*
 * Accepts TCP connections and runs one ClientHandler for each, keeping the live handlers in a list
 * that is locked on itself for every change. Handlers leave through removeHandler, and when the
 * last one leaves the CleanUpTask is triggered. Stopping stops the cleaner and closes every
 * remaining handler.
 */
package com.talnevik.autosync.server;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.AbstractServer;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptor;
import com.talnevik.toolkit.cnx.ServerListener;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.LinkedList;
import java.util.List;

public class SyncServer extends AbstractServer
{
	private static final Log log = Logr.get(SyncServer.class);

	private final SyncSrvContext ctx;
	private final List<ClientHandler> handlers;
	private final CleanUpTask cleaner;

	public SyncServer(SyncSrvContext ctx,
			BlockingCnxAcceptor acceptor, ServerListener listener)
	{
		// The server name encodes port and TLS flag, for example "port:5000 TLS:false".
		super("port:" + acceptor.getLocalPort() + " TLS:" + acceptor.isTLS(), acceptor, listener);

		this.ctx = ctx;
		this.handlers = new LinkedList<ClientHandler>();
		this.cleaner = new CleanUpTask(this);
	}

	@Override
	protected void onNewConnection(TCPChannel channel) throws Exception
	{
		ClientHandler handler = new ClientHandler(this, ctx, channel);
		log.i("New client: ", handler);
		// The handler is listed before it starts, so the removeHandler call on start failure finds
		// it.
		synchronized (handlers)
		{
			handlers.add(handler);
		}
		try
		{
			handler.start();
		}
		catch (Exception e)
		{
			// a handler that failed to start has to be removed again
			removeHandler(handler);
		}
	}

	void removeHandler(ClientHandler handler)
	{
		boolean noClients;
		synchronized (handlers)
		{
			handlers.remove(handler);
			// Emptiness is read under the same lock as the removal, but the cleaner is triggered
			// after the lock is released.
			noClients = handlers.isEmpty();
		}
		log.i("Removed client: ", handler.toString());
		if (noClients)
		{
			cleaner.trigger();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		cleaner.stop();

		ClientHandler[] array;
		synchronized (handlers)
		{
			// Handlers are copied and the list cleared under the lock, then closed outside it, so
			// no close runs while the lock is held.
			array = handlers.toArray(new ClientHandler[handlers.size()]);
			handlers.clear();
		}
		Close.close(array);
	}

	boolean hasClients()
	{
		synchronized (handlers)
		{
			return !handlers.isEmpty();
		}
	}
}
