/*
 * Resolves sync servers that reply over UDP. It opens a read-only UDP connection, advertises its
 * local port in the queries, and then broadcasts them. Incoming datagrams go through the inherited
 * handle. onDisconnect, the listener callback registered by connect, hands the collected result or
 * an error to the receiver.
 */
package com.talnevik.autosync.client.resolver;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.toolkit.async.Receiver;
import com.talnevik.toolkit.cnx.Connection;
import com.talnevik.toolkit.cnx.ConnectionListener;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

class UDPResolverTask extends ResolverTask implements MessageHandler,
		ConnectionListener {
	private static final Log log = Logr.get(UDPResolverTask.class);
	private Connection responseCnx;

	public UDPResolverTask(ServerResolver context,
            Receiver<Map<UUID, ServerDescriptor>> receiver,
            long responseWaitTime, int sendTimes, long resendDelay,
            ScheduledExecutorService executor) {
		super(context, receiver, responseWaitTime, sendTimes, resendDelay,
				executor);
	}

	@Override
	protected void doExecute(Receiver<Map<UUID, ServerDescriptor>> receiver) {
		// Set up response listener
		try {
			responseCnx = ConnectionFactory.buildReadOnlyUDP(context.toString(), this);
		} catch (IOException e) {
			log.error("Error while creating server response listener connection.", e);
			onDisconnect(e);
		}
		// If opening failed, the error has already been reported, so nothing is sent and
		// responseCnx stays null.
		if (responseCnx != null) {
			responseCnx.connect(this);
			int localPort = responseCnx.getLocalPort();
			context.sender.setUdpClientPort(localPort);
			sendQueries();
		}
	}

	@Override
	public void close() {
		// Requires the connection opened in doExecute; there is no null check.
		responseCnx.close();
	}

	@Override
	public void onDisconnect(Throwable e) {
		if (e == null) {
			receiver.onResult(result);
			receiver.onSuccess();
		} else {
			receiver.onError(e);
		}
	}
}
