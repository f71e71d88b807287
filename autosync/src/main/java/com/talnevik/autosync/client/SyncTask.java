/*
 * Runs one sync of a rule against a server over a TCP connection. A null status starts a full
 * sync; otherwise the sync is incremental, and the same status is passed to the file scan. execute
 * builds the message handler, the connection and the writer, connects, and then sends the login
 * with the chosen sync type.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.StatefulFileDesc;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.SyncStatus;
import com.talnevik.autosync.proto.Sessions;
import com.talnevik.toolkit.async.PReceiver;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.List;

public class SyncTask extends AbstractSyncTask {

    private static final Log log = Logr.get(SyncTask.class);

    private final SyncStatus status;

    public SyncTask(SyncRule rule, ServerDescriptor srv, SyncStatus status, SyncManager mgr,
            PReceiver<SyncProgress, Void> receiver) {
        super(rule, srv, mgr, receiver);
        this.status = status;
    }

    void execute() {
        short syncType;
        if (status == null) {
            syncType = Sessions.FULL_SYNC;
            log.i("Starting full sync: ", rule);
        } else {
            syncType = Sessions.INCREMENTAL_SYNC;
            log.i("Starting incremental sync: ", rule);
        }
        // The handler uses authentication only when the server is not reached over TLS.
        SyncMessageHandler handler = new SyncMessageHandler(this, !srv.shouldUseTLS());
        cnx = ConnectionFactory.buildTCPClient(srv, handler);
        writer = buildMessageWriter();
        cnx.connect(handler);
        sendLogin(syncType);
    }

    @Override
    protected List<StatefulFileDesc> scanFiles(boolean caseSensitive) {
        return scanFiles(caseSensitive, status);
    }
}
