/*
 * Resolves sync servers that reply over TCP. It opens a listening server on a system-chosen port,
 * advertises that port in the queries, and then broadcasts them. Replies from each accepted
 * connection go through the inherited handle. When the task is closed the server is stopped, and
 * the stop event reports the collected result or an error to the receiver.
 */
package com.talnevik.autosync.client.resolver;

import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.toolkit.async.Receiver;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptor;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptorImpl;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.cnx.ServerListener;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

class TCPResolverTask extends ResolverTask implements MessageHandler,
		ServerListener {
	private static final Log log = Logr.get(TCPResolverTask.class);
	private ServerResolver.TCPServer responseSrv;

	public TCPResolverTask(ServerResolver context,
            Receiver<Map<UUID, ServerDescriptor>> receiver,
            long responseWaitTime, int sendTimes, long resendDelay,
            ScheduledExecutorService executor) {
		super(context, receiver, responseWaitTime, sendTimes, resendDelay,
				executor);
	}

	@Override
	protected void doExecute(Receiver<Map<UUID, ServerDescriptor>> receiver) {
		int tcpPort = 0;
		try {
			BlockingCnxAcceptor acceptor = new BlockingCnxAcceptorImpl();
			acceptor.open(0);
			tcpPort = acceptor.getLocalPort();
			responseSrv = context.buildServer(acceptor.getLocalPort() + "",
					 acceptor, this, executor, this);
		} catch (IOException e) {
			log.error("Error while creating server response listener connection.", e);
			onDisconnect(e);
		}
		if (responseSrv != null) {
			responseSrv.start();
			context.sender.setTcpClientPort(tcpPort);
		} else {
			// Without a server no replies could arrive, so the error has already been reported and
			// no queries are sent.
			return;
		}

		sendQueries();
	}

	@Override
	public void close() {
		// responseSrv must be non-null here, which holds once doExecute has got past its early
		// return.
		responseSrv.stop(false);
	}

	private void onDisconnect(Throwable e) {
		if (e == null) {
			receiver.onResult(result);
			receiver.onSuccess();
		} else {
			receiver.onError(e);
		}
	}

	@Override
	public void onStop(final Throwable error) {
		// The stop is reported on the executor, not on the thread that signals it.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				onDisconnect(error);
			}
		});
	}
}
