/*
 * Base for one client sync session with a server: it holds the rule, server, manager and progress
 * receiver, sends messages through writer over cnx, and reports how the session ended. Failures in
 * send and onError close the connection with their cause, while cancel and onSuccess close it
 * without one. onClosed, the final stage, reads the success and cancelled flags set earlier to
 * choose which receiver callback runs, so those flags must be set before the connection closes.
 * cnx and writer are not assigned here and must be set before any method that uses them.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.FileFilter;
import com.talnevik.autosync.FileSorter;
import com.talnevik.autosync.MsgSize;
import com.talnevik.autosync.StatefulFileDesc;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.SyncStatus;
import com.talnevik.autosync.proto.LoginMsg;
import com.talnevik.autosync.proto.Message;
import com.talnevik.toolkit.async.Cancellable;
import com.talnevik.toolkit.async.ClosedBufferException;
import com.talnevik.toolkit.async.PReceiver;
import com.talnevik.toolkit.cnx.TCPConnection;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class AbstractSyncTask implements Cancellable {
	private static final Log log = Logr.get(AbstractSyncTask.class);

	public final ServerDescriptor srv;
	protected final SyncRule rule;
	public final SyncManager mgr;
	protected final PReceiver<SyncProgress, Void> receiver;
	/**
	 * Lower of the server's protocol version and this client's, fixed at construction and used in
	 * the login and auth messages.
	 */
	protected final short cnxProtocolVersion;

	protected TCPConnection cnx;
	protected MessageWriter writer;

	private boolean cancelled;
	private boolean success;

	public AbstractSyncTask(final SyncRule rule, final ServerDescriptor srv, final SyncManager mgr,
			final PReceiver<SyncProgress, Void> receiver) {
		this.rule = rule;
		this.srv = srv;
		this.mgr = mgr;
		this.receiver = receiver;
		cnxProtocolVersion = ClientUtil.getCommonProtocol(srv);
	}

	public MessageWriter buildMessageWriter() {
		return cnx.buildWriter(MsgSize.MIN_MSG_SIZE, MsgSize.MAX_MSG_SIZE);
	}

	protected void sendLogin(final short sessionType) {
		final var msg = new LoginMsg();
		msg.protocolVersion = cnxProtocolVersion;
		msg.clientId = srv.getClientId();
		msg.clientName = mgr.getClientName();
		msg.sessionType = sessionType;
		send(msg);
	}

	/**
	 * Returns false after a failed write; by then onError has closed the connection, so callers
	 * can stop sending.
	 */
	public boolean send(final Message message) {
		try {
			writer.write(message);
			return true;
		} catch (final InterruptedException ex) {
			log.w("Interrupted while sending message: ", message);
			Thread.currentThread().interrupt(); // restore interrupt status
			onError(ex);
		} catch (ClosedBufferException | IOException ex) {
			log.e("Failed to send message: ", message, ex);
			onError(ex);
		}
		return false;
	}

	public void onProgress(final SyncProgress progress) {
		receiver.onProgress(progress);
	}

	@Override
	public void cancel() {
		cancelled = true;
		cnx.close();
	}

	public void onError(final Throwable e) {
		cnx.close(e, false);
	}

	public void onSuccess(final boolean closeConnection) {
		success = true;
		if (closeConnection) {
			cnx.close();
		}
	}

	// FINAL sync stage
	public void onClosed(final Throwable e) {
		// Success wins over cancellation: if cancel runs after onSuccess(false), the sync is still
		// reported as successful and its time is recorded.
		if (success) {
			log.i("Stopped sync: ", rule.name, " (success)");
			mgr.setSyncTime(rule.id, System.currentTimeMillis());
			receiver.onSuccess();
		} else if (cancelled) {
			log.i("Stopped sync: ", rule.name, " (cancelled)");
			receiver.onCancelled();
		} else {
			// e can be null when the connection closed without a cause, so the reason is read only
			// when e is present.
			final var reason = e != null ? e.getMessage() : null;
			log.i("Stopped sync: ", rule.name, " (error: ", reason, ")");
			receiver.onError(e);
		}
	}

	public SyncRule getRule() {
		return rule;
	}

	protected abstract List<StatefulFileDesc> scanFiles(boolean caseSensitive);

	protected List<StatefulFileDesc> scanFiles(final boolean caseSensitive, final SyncStatus status) {
		final var sorter = new FileSorter(rule.clientDir, caseSensitive, new FileFilter(rule));
		final List<StatefulFileDesc> result;
		// With no prior status the sorter gets null; otherwise it gets the files recorded in
		// status.
		if (status == null) {
			result = sorter.sort(null);
		} else {
			result = sorter.sort(status.files);
		}
		return result;
	}

	public long availableDiskSpace() {
		final var dir = new File(rule.clientDir);
		// The client directory is created first because getUsableSpace returns 0 for a path that
		// does not exist.
		dir.mkdirs();
		return dir.getUsableSpace();
	}

	public void updateClientId(final long clientId) {
		mgr.updateClientId(srv.getId(), clientId);
	}
}
