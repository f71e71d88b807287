/*
 * Resolves sync servers by listening for replies over a read-only UDP connection and a TCP server
 * at the same time. Both local ports are published through the shared query sender before the
 * queries are broadcast. Replies from either side go through the inherited handle. The task
 * completes only after both listeners have reported a disconnect, counted down in openConnections,
 * and closing the task shuts both listeners.
 */
package com.talnevik.autosync.client.resolver;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.async.Receiver;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptor;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptorImpl;
import com.talnevik.toolkit.cnx.Connection;
import com.talnevik.toolkit.cnx.ConnectionListener;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.cnx.ServerListener;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

class DualResolverTask extends ResolverTask implements MessageHandler,
		ConnectionListener, ServerListener {
	private static final Log log = Logr.get(DualResolverTask.class);
	/**
	 * Starts at 2, one per listener. A listener that fails to open also counts itself down, so the
	 * other side can still finish the task.
	 */
	private final AtomicInteger openConnections = new AtomicInteger(2);
	private ServerResolver.TCPServer tcpResponseSrv;
	private Connection udpResponseCnx;

	public DualResolverTask(ServerResolver context,
            Receiver<Map<UUID, ServerDescriptor>> receiver,
            long responseWaitTime, int sendTimes, long resendDelay,
            ScheduledExecutorService executor) {
		super(context, receiver, responseWaitTime, sendTimes, resendDelay,
				executor);
	}

	@Override
	protected void doExecute(Receiver<Map<UUID, ServerDescriptor>> receiver) {
		// Set up response listeners for UDP and TCP
		try {
			udpResponseCnx = ConnectionFactory.buildReadOnlyUDP(context.toString(), this);
		} catch (IOException e) {
			log.error("Error while creating server response listener connection.", e);
			// Counts the failed UDP side as disconnected; the TCP side is still set up and queries
			// still go out.
			onDisconnect(e);
		}
		if (udpResponseCnx != null) {
			udpResponseCnx.connect(this);
			int localPort = udpResponseCnx.getLocalPort();
			context.sender.setUdpClientPort(localPort);
		}
		int tcpPort = 0;
		try {
			BlockingCnxAcceptor acceptor = new BlockingCnxAcceptorImpl();
			// Port 0 lets the system pick a free port, which is read back so the queries can tell
			// servers where to connect.
			acceptor.open(0);
			tcpPort = acceptor.getLocalPort();
			tcpResponseSrv = context.buildServer(acceptor.getLocalPort() + "",
					 acceptor, this, executor, this);
		} catch (IOException e) {
			log.error("Error while creating server response listener connection.", e);
			onDisconnect(e);
		}
		if (tcpResponseSrv != null) {
			tcpResponseSrv.start();
			context.sender.setTcpClientPort(tcpPort);
		}

		sendQueries();
	}

	@Override
	public synchronized void handle(int size, ByteBuffer buffer) throws IOException {
		super.handle(size, buffer);
	}

	@Override
	public void close() {
		Close.close(udpResponseCnx);
		if (tcpResponseSrv != null) {
			tcpResponseSrv.stop(false);
		}
	}

	@Override
	public void onDisconnect(Throwable e) {
		// Whichever call brings the count to zero decides the outcome: a null cause delivers the
		// collected map and then success, anything else an error. Earlier calls only count down.
		if (openConnections.decrementAndGet() == 0) {
			if (e == null) {
				receiver.onResult(result);
				receiver.onSuccess();
			} else {
				receiver.onError(e);
			}
		}
	}

	@Override
	public void onStop(final Throwable error) {
		// Called when the TCP server stops; the countdown runs on the executor rather than on the
		// thread that reports the stop.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				onDisconnect(error);
			}
		});
	}

}
