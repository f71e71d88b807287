/*
 * Fetches part of a remote directory tree over a single TCP session. doExecute connects with a
 * PathWalkerMessageHandler and sends a DIR_TREE login. After the login ack, the handler asks for
 * the tree and calls back onSuccess or onError here. Both of those only close the connection, so
 * onDisconnect is the one place that reports to the receiver. doExecute must run first, because it
 * sets the receiver, connection and writer that the other methods use.
 */
package com.talnevik.autosync.client.fs;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.client.ClientUtil;
import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.autosync.client.SyncManager;
import com.talnevik.autosync.proto.LoginMsg;
import com.talnevik.autosync.proto.Message;
import com.talnevik.autosync.proto.Sessions;
import com.talnevik.toolkit.async.AbstractAsyncPTask;
import com.talnevik.toolkit.async.Cancellable;
import com.talnevik.toolkit.async.ClosedBufferException;
import com.talnevik.toolkit.async.PReceiver;
import com.talnevik.toolkit.cnx.ConnectionListener;
import com.talnevik.toolkit.cnx.TCPConnection;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.util.concurrent.Executor;

public class DirTreeTask
        extends AbstractAsyncPTask<Void, DirTreeTask.RemoteDirs>
        implements ConnectionListener, Cancellable {

    private static final Log log = Logr.get(DirTreeTask.class);

    private static final int MIN_MSG_SIZE = 4096;
    private static final int MAX_MSG_SIZE = 1024 * 1024;

    private final ServerDescriptor srv;
    private final SyncManager mgr;
    private final String rootPath;

    private PReceiver<Void, RemoteDirs> receiver;
    private TCPConnection cnx;
    private MessageWriter writer;
    private RemoteDirs result;
    private boolean cancelled;

    public DirTreeTask(ServerDescriptor srv, SyncManager mgr, String rootPath, Executor executor) {
        super(executor);
        this.srv = srv;
        this.mgr = mgr;
        this.rootPath = rootPath;
    }

    @Override
    protected void doExecute(PReceiver<Void, RemoteDirs> receiver) {
        log.i("Loading remote dirs in ", rootPath);
        this.receiver = receiver;
        // Signals progress once, before the connection is opened.
        receiver.onProgress(null);
        int depth;
        // This depth is sent in the tree request: 2 when no root path is given, 3 otherwise.
        if (rootPath == null) depth = 2;
        else depth = 3;
        cnx = ConnectionFactory.buildTCPClient(srv, new PathWalkerMessageHandler(
                this, rootPath, (short) depth));
        writer = cnx.buildWriter(MIN_MSG_SIZE, MAX_MSG_SIZE);
        cnx.connect(this);
        // login
        LoginMsg msg = new LoginMsg();
        msg.protocolVersion = ClientUtil.getCommonProtocol(srv);
        msg.clientId = srv.getClientId();
        // No client name is sent here, while UserDirsTask sends the manager's name.
        msg.clientName = null;
        msg.sessionType = Sessions.DIR_TREE;
        send(msg);
    }

    /**
     * Returns false after any write failure. The connection has then already been closed through
     * onError, and an interrupt also restores the thread's interrupt flag.
     */
    boolean send(Message message) {
        try {
            writer.write(message);
            return true;
        } catch (InterruptedException e) {
            log.e("Interrupted while sending message: ", message, e);
            Thread.currentThread().interrupt();
            onError(e);
        } catch (ClosedBufferException | IOException e) {
            log.e("Failed to send message: ", message, e);
            onError(e);
        }
        return false;
    }

    @Override
    public void onDisconnect(Throwable e) {
        // A stored result wins over the cancelled flag, so a reply that arrived before cancel is
        // still delivered. Otherwise the close cause e is passed on as the error.
        if (result != null) {
            log.i("Stopped loading remote dirs for ", rootPath, " (success)");
            receiver.onResult(result);
            receiver.onSuccess();
        } else if (cancelled) {
            log.i("Stopped loading remote dirs for ", rootPath, " (cancelled)");
            receiver.onCancelled();
        } else {
            log.e("Failed to load remote dirs!", e);
            receiver.onError(e);
        }
    }

    @Override
    public void cancel() {
        // Set before closing, so onDisconnect sees it and reports cancellation instead of an
        // error.
        cancelled = true;
        cnx.close();
    }

    void onError(Exception e) {
        cnx.close(e, false);
    }

    void onSuccess(char separator, short[] depths, String[] names) {
        // Stored before the connection is closed, since onDisconnect decides success by whether
        // result is non-null.
        result = new RemoteDirs(separator, depths, names);
        cnx.close();
    }

    public static class RemoteDirs {

        /**
         * Parallel arrays: depths[i] is the tree depth of names[i], in the listing order that
         * RemoteDirWalker.addNodes walks.
         */
        public final char separator;
        public final short[] depths;
        public final String[] names;

        public RemoteDirs(char separator, short[] depths, String[] names) {
            this.separator = separator;
            this.depths = depths;
            this.names = names;
        }
    }
}
