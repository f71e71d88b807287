/*
 * Shared core of the resolver tasks: it broadcasts queries through the resolver's sender, decodes
 * each reply and gathers matching servers into result, keyed by server id. Subclasses open their
 * reply listeners in doExecute, publish the ports, then call sendQueries. When the sender closes,
 * after responseWaitTime or once every wanted server has answered, the task closes itself, which
 * shuts the subclass's listeners.
 */
package com.talnevik.autosync.client.resolver;

import com.talnevik.autosync.client.ServerAddress;
import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.autosync.proto.CltBroadcastReplyMsg;
import com.talnevik.autosync.proto.MsgUtil;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.async.AbstractAsyncTask;
import com.talnevik.toolkit.async.Receiver;
import com.talnevik.toolkit.cnx.MessageHandler;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

abstract class ResolverTask extends AbstractAsyncTask<Map<UUID, ServerDescriptor>>
		implements MessageHandler, SenderListener, Closeable {
	protected final ServerResolver context;
	protected final long responseWaitTime;
	protected final int sendTimes;
	protected final long resendDelay;
	protected final ScheduledExecutorService executor;
	protected final Map<UUID, ServerDescriptor> result;
	
	public ResolverTask(ServerResolver context,
            Receiver<Map<UUID, ServerDescriptor>> receiver, long responseWaitTime,
            int sendTimes, long resendDelay, ScheduledExecutorService executor) {
		super(executor);
		this.context = context;
		this.receiver = receiver;
		this.responseWaitTime = responseWaitTime;
		this.sendTimes = sendTimes;
		this.resendDelay = resendDelay;
		this.executor = executor;
		if (context.serverIds != null) {
			// Sized to twice the expected count, so 3 wanted ids give capacity 6; with no id
			// filter a small default of 4 is used.
			result = new HashMap<>(context.serverIds.size() * 2);
		} else {
			result = new HashMap<>(4);
		}
	}
	
	protected void sendQueries() {
		// The listener must be set first so that a later close reaches onSenderClose.
		context.sender.setListener(this);
		context.sender.send();
		// One send goes out now. With sendTimes 3 and resendDelay 500, the remaining 2 are
		// scheduled, with resendDelay passed as both delay arguments.
		if (sendTimes > 1) {
			context.sender.delayedSend(sendTimes - 1,
					resendDelay, resendDelay, executor);
		}
		context.sender.delayedClose(responseWaitTime, executor);
	}

	@Override
	public void handle(int size, ByteBuffer buffer) throws IOException {
		CltBroadcastReplyMsg reply = context.reply;
        if (MsgUtil.checkMessageType(size, buffer, reply, ServerResolver.log)) {
            reply.readFrom(buffer);
            ServerResolver.log.i("Received: ", reply);
            // A null serverIds accepts any server. Ids already in result are skipped, so duplicate
            // replies to repeated queries do not update the sync manager twice.
            if ((context.serverIds == null 
                    || context.serverIds.contains(reply.serverId))
                        && !result.containsKey(reply.serverId)) {
                ServerAddress address = new ServerAddress(reply.serverName,
                        reply.serverAddr, reply.serverPort,
                        reply.tlsServerPort, context.ssid);
                ServerDescriptor descriptor = context.syncManager.updateServerAddress(
                        reply.serverId, address, reply.getProtocolVersion());
                result.put(descriptor.getId(), descriptor);
                // Once every wanted id has answered, the sender is closed early instead of waiting
                // out responseWaitTime.
                if (context.serverIds != null
                        && result.size() == context.serverIds.size()) {
                    context.sender.close();
                }
            }
        }
	}
	
	@Override
	public void onSenderClose(Throwable e) {
	    Close.close(this);
	}
}
