/*
 * Runs the server side of a restore for one client by passing each incoming message to its current
 * state object. It begins in PrepareRestoreState, which calls transfer once the files to send are
 * known. Transfer then either switches to RestoreState and announces the file count and byte
 * total, or reports the restore finished at once. The state field is null after a restore that
 * needs no transfer.
 */
package com.talnevik.autosync.server.session.restore;

import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.TransferredFile;
import com.talnevik.autosync.proto.ErrorMsg;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.FileDescMsg;
import com.talnevik.autosync.proto.GetFileMsg;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.autosync.proto.PrepareTransferExtendedMsg;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.RestoreDoneMsg;
import com.talnevik.autosync.proto.RuleDefMsg;
import com.talnevik.autosync.proto.StartRestoreMsg;
import com.talnevik.autosync.server.AbstractSession;
import com.talnevik.autosync.server.ClientHandler;
import com.talnevik.autosync.server.ClientStatus;
import com.talnevik.autosync.server.Session;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.ByteBuffer;
import java.util.Queue;

public class RestoreSession extends AbstractSession {
	private static final Log log = Logr.get(RestoreSession.class);
	
	/**
	 * Each of these is reused for every message of its type, with readFrom refilling the same
	 * object.
	 */
	private final StartRestoreMsg startRestoreMsg;
	private final RuleDefMsg ruleDefMsg;
	private final FileDescMsg fileDescMsg;
	private final RestoreDoneMsg restoreDoneMsg;
	
	private AbstractState state;
	
	public RestoreSession(ClientStatus client, ClientHandler clt) {
		super(clt);
		
		startRestoreMsg = new StartRestoreMsg();
		ruleDefMsg = new RuleDefMsg(client.protocolVersion);
		fileDescMsg = new FileDescMsg();
		restoreDoneMsg = new RestoreDoneMsg();
		
		state = new PrepareRestoreState(clt, this, client);
	}

	@Override
	public Session handleMessage(int dataLength, ByteBuffer in, byte type) {
		switch (type) {
		case Messages.RULE_DEFINITION:
			ruleDefMsg.readFrom(in);
			state.registerRule(ruleDefMsg);
			break;
			
		case Messages.START_RESTORE:
			startRestoreMsg.readFrom(in);
			state.startRestore(startRestoreMsg);
			break;
			
		case Messages.FILE_DESCRIPTORS:
			fileDescMsg.readFrom(in);
			state.addDescriptors(fileDescMsg);
			break;
			
		case Messages.GET_FILE:
			// A new object for each request, because RestoreState.getFile hands it to the file
			// sender rather than using it only during the call.
			GetFileMsg getFileMsg = new GetFileMsg();
			getFileMsg.readFrom(in);
			state.getFile(getFileMsg);
			break;
			
		case Messages.RESTORE_DONE:
			restoreDoneMsg.readFrom(in);
			state.restoreDone(restoreDoneMsg);
			break;
			
		case Messages.ERROR:
			ErrorMsg error = new ErrorMsg();
			error.readFrom(in);
			// A client-reported error ends handling with an unchecked exception that carries its
			// code and text.
			throw new RuntimeException("Client side error: code=" + error.code + ", message=" + error.message);
			
		default:
			throw new ProtocolException(Errors.UNSUPPORTED_MSG, "Wrong message type: " + type);
		}
		
		// The session stays the handler for the next message.
		return this;
	}
	
	/**
	 * Called by PrepareRestoreState once all descriptors have arrived. dataLength is the sum of
	 * the slave sizes of the queued files.
	 */
	void transfer(final SyncRule rule, Queue<TransferredFile> queue, long dataLength) {
		final int n = queue.size();
		if (n > 0) {
			log.i("Transferring ", n, " files for ", rule);
			
			state = new RestoreState(clt, this, rule, queue);
			((RestoreState) state).startTransfer();
			
			PrepareTransferExtendedMsg msg = new PrepareTransferExtendedMsg();
			msg.ruleId = rule.id;
			msg.fileCount = n;
			msg.dataLength = dataLength;
			clt.send(msg);
		}
		else {
			doneRestore(rule);
			// No state remains to close, and close() checks for null.
			state = null;
		}
	}
	
	void doneRestore(final SyncRule rule) {
		log.i("Restore done: ", rule);
		
		RestoreDoneMsg msg = new RestoreDoneMsg();
		msg.ruleId = rule.id;
		clt.send(msg);
	}
	
	@Override
	public void close() {
		if (state != null) {
			state.close();
		}
	}
	
	public MessageWriter buildMessageWriter() {
		return clt.buildMessageWriter();
	}
	
	/**
	 * Every handler rejects its message with UNSUPPORTED_MSG unless a state overrides it, so a
	 * message arriving in the wrong phase fails. PrepareRestoreState accepts START_RESTORE,
	 * RULE_DEFINITION and FILE_DESCRIPTORS, while RestoreState accepts GET_FILE and RESTORE_DONE.
	 */
	static class AbstractState {
		protected final ClientHandler clt;
		
		public AbstractState(ClientHandler clt) {
			this.clt = clt;
		}
		
		public void startRestore(StartRestoreMsg msg) {
			throw new ProtocolException(Errors.UNSUPPORTED_MSG);
		}
		
		public void registerRule(RuleDefMsg msg) {
			throw new ProtocolException(Errors.UNSUPPORTED_MSG);
		}
		
		public void addDescriptors(FileDescMsg msg) {
			throw new ProtocolException(Errors.UNSUPPORTED_MSG);
		}
		
		public void getFile(GetFileMsg msg) {
			throw new ProtocolException(Errors.UNSUPPORTED_MSG);
		}
		
		public void restoreDone(RestoreDoneMsg msg) {
			throw new ProtocolException(Errors.UNSUPPORTED_MSG);
		}
		
		public void close() {
			//do nothing
		}
	}
}
