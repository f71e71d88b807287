/*
 * Base of the client's per-phase message handlers: ClientMessageHandler keeps one instance as its
 * current state and routes each decoded message to the matching method here. Subclasses override
 * only the methods valid in their phase, so any other message reaches a default that rejects it.
 * ctx gives every state the shared task for sending, progress and error reporting.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.FileHashMsg;
import com.talnevik.autosync.proto.FileSkipMsg;
import com.talnevik.autosync.proto.FileStartExtendedMsg;
import com.talnevik.autosync.proto.FileStartMsg;
import com.talnevik.autosync.proto.GetFileDescMsg;
import com.talnevik.autosync.proto.GetFileMsg;
import com.talnevik.autosync.proto.GetRuleDefMsg;
import com.talnevik.autosync.proto.PrepareTransferExtendedMsg;
import com.talnevik.autosync.proto.PrepareTransferMsg;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.RestoreDoneMsg;
import com.talnevik.autosync.proto.SyncDoneMsg;

import java.nio.ByteBuffer;

// By default every message is rejected as not valid in the current state.
public class ClientState<T extends AbstractSyncTask> {
	/**
	 * Task the session runs for; PrepareTransferState receives the handler's own ctx.
	 */
	protected final T ctx;

	/**
	 * Every handler below throws ProtocolException(Errors.UNSUPPORTED_MSG), which ClientMessageHandler passes to
	 * ctx.onError, ending the session.
	 */
	public ClientState(final T ctx) {
		this.ctx = ctx;
	}

	public void onFileHash(final FileHashMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void onSyncDone(final SyncDoneMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void onRestoreDone(final RestoreDoneMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void getFileDescriptors(final GetFileDescMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void onPrepareTransfer(final PrepareTransferMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void onPrepareTransfer(final PrepareTransferExtendedMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void onUnknownRule(final GetRuleDefMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void getFile(final GetFileMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void startFile(final FileStartMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void startFile(final FileStartExtendedMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	/**
	 * dataLen is the chunk size without the type byte, and bb is positioned just after that byte.
	 */
	public void writeFile(final int dataLen, final ByteBuffer bb) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void endFile() {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	public void skipFile(final FileSkipMsg msg) {
		throw new ProtocolException(Errors.UNSUPPORTED_MSG);
	}

	/**
	 * Called from onDisconnect for whatever state is current; the base state holds nothing to
	 * release.
	 */
	public void close() {
	}
}
