/*
 * Discovers sync servers by broadcasting queries, by default to the protocol's multicast address
 * and port, and collecting the replies asynchronously. It holds the state every resolver task
 * reads: the sync manager that records found addresses, the ssid stamped on them, an optional set
 * of wanted server ids, one reply message reused for decoding, and one query sender. send builds a
 * task for the chosen mode and runs it on the given executor. The nested TCP server hands each
 * accepted reply connection to its own receiver task.
 */
package com.talnevik.autosync.client.resolver;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.autosync.client.SyncManager;
import com.talnevik.autosync.proto.CltBroadcastReplyMsg;
import com.talnevik.autosync.proto.Protocol;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.async.Receiver;
import com.talnevik.toolkit.cnx.AbstractServer;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptor;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.cnx.ServerListener;
import com.talnevik.toolkit.cnx.SimpleTCPConnection;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class ServerResolver {
    static final Log log = Logr.get(ServerResolver.class);
    
    final SyncManager syncManager;
    final String ssid;
    /**
     * Null means any responding server is accepted; otherwise only these ids are kept, and the
     * search ends once all of them have answered.
     */
    final Set<UUID> serverIds;
    /**
     * Every reply of every task built from this resolver is decoded into this one instance, rather
     * than into a new message per reply.
     */
    final CltBroadcastReplyMsg reply;
    final Mode mode;
    final ResolutionQuerySender sender;
    
    public enum Mode {
        UDP,
        TCP,
        DUAL
    }
    
    public ServerResolver(SyncManager syncManager, String ssid,
            Set<UUID> serverIds, Mode mode) {
        this(Protocol.MULTICAST_ADDR, Protocol.MULTICAST_PORT, syncManager, Protocol.MAGIC_NUMBER, ssid, serverIds,
                mode);
    }
    
    public ServerResolver(String address, int port, SyncManager syncManager,
            int magicNumber, String ssid, Set<UUID> serverIds, Mode mode) {
        this.syncManager = syncManager;
        this.ssid = ssid;
        this.serverIds = serverIds;
        this.mode = mode;
        this.sender = new ResolutionQuerySender(address, port, magicNumber);
        sender.setSendBufferSize(1024);
        this.reply = new CltBroadcastReplyMsg();
    }
    
    public void setIpv4Only(boolean ipv4Only) {
        sender.setIpv4Only(ipv4Only);
    }
    
    public void setSendToLoopback(boolean sendToLoopback) {
        sender.setSendToLoopback(sendToLoopback);
    }
    
    public void setTimeToLive(int timeToLive) {
        sender.setTimeToLive(timeToLive);
    }
    
    /**
     * Each call builds a fresh task, but all tasks share this resolver's sender and reply message.
     * The map of found servers arrives on receiver, not as a return value.
     */
    public void send(Receiver<Map<UUID, ServerDescriptor>> receiver,
            long responseWaitTime, int sendTimes, long resendDelay,
            ScheduledExecutorService executor) {
        ResolverTask task;
        switch (mode) {
        case UDP:
            task = new UDPResolverTask(this, receiver, responseWaitTime,
                    sendTimes, resendDelay, executor);
            break;
        case TCP:
            task = new TCPResolverTask(this, receiver, responseWaitTime,
                    sendTimes, resendDelay, executor);
            break;
        // DUAL lands here and listens on both UDP and TCP.
        default:
            task = new DualResolverTask(this, receiver, responseWaitTime,
                    sendTimes, resendDelay, executor);
            break;
        }
        executor.execute(task);
    }
    
    TCPServer buildServer(String name, BlockingCnxAcceptor acceptor,
            ServerListener listener, Executor executor, MessageHandler handler) {
        return new TCPServer(name, acceptor, listener, executor, handler);
    }
    
    class TCPServer extends AbstractServer {
        private final Executor executor;
        private final MessageHandler handler;

        public TCPServer(final String name, BlockingCnxAcceptor acceptor,
                ServerListener listener, Executor executor,
                MessageHandler handler) {
            super(name, acceptor, listener);
            this.executor = executor;
            this.handler = handler;
        }

        @Override
        protected void onNewConnection(TCPChannel channel) throws Exception {
            executor.execute(new TCPReceiver(channel, handler));
        }
    }
    
    private class TCPReceiver implements Runnable {
        private final TCPChannel chan;
        private final MessageHandler handler;

        public TCPReceiver(TCPChannel chan, MessageHandler handler) {
            this.chan = chan;
            this.handler = handler;
        }

        @Override
        public void run() {
            SimpleTCPConnection connection = null;
            try {
                connection = ConnectionFactory.buildSimpleTCPServer(chan);
                connection.connect();
                connection.read(handler);
            } catch (Exception e) {
                log.error("Error while receiving server response.", e);
            } finally {
                Close.close(connection);
            }
        }
    }
}
