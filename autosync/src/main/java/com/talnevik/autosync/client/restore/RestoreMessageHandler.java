/*
 * Supplies the restore-specific parts of the client message handling. Its start message names the
 * rule's id and version, and it builds the RestoreState that handles the file transfer.
 */
package com.talnevik.autosync.client.restore;

import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.client.ClientMessageHandler;
import com.talnevik.autosync.client.ClientState;
import com.talnevik.autosync.proto.StartRestoreMsg;

public class RestoreMessageHandler extends ClientMessageHandler<RestoreTask> {

	public RestoreMessageHandler(RestoreTask ctx, boolean useAuth) {
		super(ctx, useAuth);
	}
	
	@Override
	protected void sendStartMessage() {
		StartRestoreMsg msg = new StartRestoreMsg();
		SyncRule rule = ctx.getRule();
		msg.ruleId = rule.id;
		msg.ruleVersion = rule.version;
		ctx.send(msg);
	}

	@Override
	protected ClientState<RestoreTask> buildTransferState() {
		return new RestoreState(ctx);
	}

}
