/*
 * Runs a restore of one sync rule from a server. execute creates the restore message handler,
 * builds the TCP client with it, builds the message writer, connects and then logs in with a
 * restore session. The StorageHelper it holds is passed by RestoreState to its FileReceiver.
 */
package com.talnevik.autosync.client.restore;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.StatefulFileDesc;
import com.talnevik.autosync.StorageHelper;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.client.AbstractSyncTask;
import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.autosync.client.SyncManager;
import com.talnevik.autosync.client.SyncProgress;
import com.talnevik.autosync.proto.Sessions;
import com.talnevik.toolkit.async.PReceiver;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.List;

public class RestoreTask extends AbstractSyncTask {

	private static final Log log = Logr.get(RestoreTask.class);
	
	private final StorageHelper storageHelper;
	
	public RestoreTask(SyncRule rule, ServerDescriptor srv, SyncManager mgr, StorageHelper storageHelper, PReceiver<SyncProgress, Void> progressReceiver) {
		super(rule, srv, mgr, progressReceiver);
		this.storageHelper = storageHelper;
	}

	public StorageHelper getStorageHelper() {
		return storageHelper;
	}
	
	public void execute() {
		log.i("Starting restore: ", this.rule);
		// The auth flag is the inverse of TLS use, so a TLS server gets a handler with useAuth
		// false.
		RestoreMessageHandler msgHandler = new RestoreMessageHandler(this, !this.srv.shouldUseTLS());
		this.cnx = ConnectionFactory.buildTCPClient(this.srv, msgHandler);
		this.writer = this.buildMessageWriter();
		this.cnx.connect(msgHandler);
		
		this.sendLogin(Sessions.RESTORE);
	}

	@Override
	protected List<StatefulFileDesc> scanFiles(boolean caseSensitive) {
		// Delegates to the two-argument overload, passing null as its second argument.
		return scanFiles(caseSensitive, null);
	}

}
