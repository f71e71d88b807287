/*
 * Handles client messages for a sync session. It opens the session by sending a StartSyncMsg with
 * the task's rule id and rule version, and it supplies a TransferState as the transfer state.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.proto.StartSyncMsg;

public class SyncMessageHandler extends ClientMessageHandler<SyncTask> {

    public SyncMessageHandler(SyncTask ctx, boolean useAuth) {
        super(ctx, useAuth);
    }

    @Override
    protected void sendStartMessage() {
        StartSyncMsg startSync = new StartSyncMsg();
        SyncRule rule = ctx.getRule();
        startSync.ruleId = rule.id;
        startSync.ruleVersion = rule.version;
        ctx.send(startSync);
    }

    @Override
    protected ClientState<SyncTask> buildTransferState() {
        return new TransferState(ctx);
    }
}
