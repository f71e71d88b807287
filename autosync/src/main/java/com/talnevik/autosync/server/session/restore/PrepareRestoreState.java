/*
 * Works out which files of a rule's server-side directory the client lacks, so they can be sent
 * back during a restore. It first makes sure the rule is known at the version the client names,
 * asking the client for the definition if it is not. It then sorts the server files and asks the
 * client for its own file descriptors. Incoming batches are merged against the sorted server list
 * in one pass. After the last batch, the merged status is saved and the queue of missing files,
 * with their total size, goes to RestoreSession.transfer.
 */
package com.talnevik.autosync.server.session.restore;

import com.talnevik.autosync.FileFilter;
import com.talnevik.autosync.SlaveFileStatus;
import com.talnevik.autosync.StatefulFileDesc;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.SyncSlaveStatus;
import com.talnevik.autosync.TransferredFile;
import com.talnevik.autosync.proto.FileDescMsg;
import com.talnevik.autosync.proto.GetFileDescMsg;
import com.talnevik.autosync.proto.GetRuleDefMsg;
import com.talnevik.autosync.proto.RuleDefMsg;
import com.talnevik.autosync.proto.StartRestoreMsg;
import com.talnevik.autosync.server.ClientHandler;
import com.talnevik.autosync.server.ClientStatus;
import com.talnevik.autosync.server.session.SlaveFileSorter;
import com.talnevik.toolkit.FS;
import com.talnevik.toolkit.FSCase;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class PrepareRestoreState extends RestoreSession.AbstractState {
	private static final Log log = Logr.get(PrepareRestoreState.class);
	
	private final RestoreSession session;
	private final ClientStatus client;
	
	private final Queue<TransferredFile> requestQueue;
	/**
	 * Must give the same order the client uses for its descriptors, which doRestore requests
	 * through caseSensitiveOrder. The single-pass merge in addDescriptor only works if both sides
	 * sort alike.
	 */
	private final FS.FileSortStrategy sort;

	private long dataLength;
	private SyncRule rule;
	
	/**
	 * Cursor into the sorted server list. nextDescriptor holds the first entry not yet matched
	 * against the client, or null once the list is used up.
	 */
	private Iterator<SlaveFileStatus> iter;
	private SlaveFileStatus nextDescriptor;
	private List<SlaveFileStatus> result;
	
	public PrepareRestoreState(ClientHandler clt, RestoreSession session, ClientStatus client) {
		super(clt);
		this.session = session;
		this.client = client;
		
		requestQueue = new ArrayDeque<TransferredFile>();
		sort = FSCase.CASE_SENSITIVE ? FS.FileSortStrategy.FILES_FIRST_CS : FS.FileSortStrategy.FILES_FIRST_CI;
		
		dataLength = 0L;
	}
	
	@Override
	public void startRestore(StartRestoreMsg msg) {
		rule = clt.ctx.getRule(client.id, msg.ruleId);
		// A missing rule or a version mismatch makes the client send its RULE_DEFINITION first,
		// and registerRule then goes on with doRestore.
		if (rule == null || rule.version != msg.ruleVersion) {
			GetRuleDefMsg req = new GetRuleDefMsg();
			req.ruleId = msg.ruleId;
			clt.send(req);
		}
		else {
			doRestore();
		}
	}
	
	private void doRestore() {
		log.i("Starting restore: ", rule);
		List<SlaveFileStatus> list = new SlaveFileSorter(rule.serverDir, FSCase.CASE_SENSITIVE, new FileFilter(rule)).sort(null);
		
		result = new ArrayList<SlaveFileStatus>(list.size() + 16);
		iter = list.iterator();
		if (iter.hasNext()) {
			nextDescriptor = iter.next();
		}
		else {
			nextDescriptor = null;
		}
		
		GetFileDescMsg req = new GetFileDescMsg();
		req.ruleId = rule.id;
		req.caseSensitiveOrder = FSCase.CASE_SENSITIVE;
		clt.send(req);
	}
	
	@Override
	public void registerRule(RuleDefMsg msg) {
		String dirPath = clt.ctx.toAbsolutePath(msg.dirPath, client.name);
		rule = new SyncRule(msg.ruleId, msg.ruleVersion, msg.ruleName, null, null, dirPath, msg.syncMode, 
				true, msg.reliableMasterModTime, msg.excludeHidden, msg.excludeNames);
		clt.ctx.setRule(client.id, rule);
		
		doRestore();
	}

	@Override
	public void addDescriptors(FileDescMsg msg) {
		for (StatefulFileDesc d : msg.files) {
			addDescriptor(d);
		}
		
		if (!msg.hasMore) {
			// The client has sent its last batch, so every server entry still left is missing on
			// the client.
			while (nextDescriptor != null) {
				handleDeleted(nextDescriptor);
			}
			 
			SyncSlaveStatus status = new SyncSlaveStatus(rule.id, result.toArray(new SlaveFileStatus[result.size()]), System.currentTimeMillis());
			clt.ctx.saveStatus(client.id, rule.id, status);
			
			session.transfer(rule, requestQueue, dataLength);
		}
	}
	
	private void addDescriptor(StatefulFileDesc sfd) {
		// Worked example: the server list is a, b, d and the client batch is b, c, d. For b, a
		// sorts first, so it is handled as deleted; b then matches and is kept. For c, d sorts
		// after it, so the loop stops without consuming d, and c is ignored. For d the paths match
		// and d is kept.
		while (nextDescriptor != null) {
			final SlaveFileStatus current = nextDescriptor;
			final int cmp = FS.compareRelativePaths(current.getRelPath(), sfd.file.relPath, sort);
			if (cmp < 0) {
				handleDeleted(current);
				continue;
			}
			if (cmp == 0) {
				nextDesc();
				addToResult(current);
			}
			break;
		}
		
	}
	
	private void addToResult(SlaveFileStatus status) {
		if (result != null) {
			result.add(status);
		}
	}
	
	private void handleDeleted(SlaveFileStatus status) {
		log.d("Removed file: ", status.getRelPath());
		
		// Temp and backup files are skipped: they are not queued, not counted in dataLength and
		// left out of the saved status. The cursor still advances below.
		if (!isTmpFile(status.getRelPath()) && !isBackupFile(status.getRelPath())) {
			requestQueue.add(status);
			dataLength += status.getSlaveSize();
			
			// The entry is marked as gone on the master side. It stays in the saved status only if
			// a slave-side copy remains.
			status.deleteMasterSide();
			if (status.hasSlaveSide()) {
				addToResult(status);
			}
		}
		
		nextDesc();
	}
	
	private boolean isTmpFile(String path) {
		return path.endsWith(clt.ctx.getTempFileSuffix());
	}
	
	private boolean isBackupFile(String path) {
		// Drops everything from the last dot before the tag check, so "x<tag>.txt" becomes
		// "x<tag>". A path without a dot is checked whole.
		int i = path.lastIndexOf('.');
		if (i != -1) {
			path = path.substring(0, i);
		}
		return path.endsWith(clt.ctx.getBackupFileTag());
	}
	
	private void nextDesc() {
		if (iter.hasNext()) {
			nextDescriptor = iter.next();
		}
		else {
			nextDescriptor = null;
		}
	}
}
