/*
 * Sends the queued restore files to the client after the preparation phase has built the queue.
 * Each GET_FILE request takes the next file from the queue and passes it to a FileSender. The
 * sender's callback counts down the remaining files and reports errors back to the client.
 */
package com.talnevik.autosync.server.session.restore;

import com.talnevik.autosync.FileSender;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.TransferredFile;
import com.talnevik.autosync.proto.ErrorMsg;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.GetFileMsg;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.RestoreDoneMsg;
import com.talnevik.autosync.server.ClientHandler;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.Queue;

public class RestoreState extends RestoreSession.AbstractState {
	private static final Log log = Logr.get(RestoreState.class);
	
	private final RestoreSession session;
	private final SyncRule rule;
	private final Queue<TransferredFile> requestQueue;
	private final FileSender sender;
	
	public RestoreState(ClientHandler clt, RestoreSession session, SyncRule rule, Queue<TransferredFile> requestQueue) {
		super(clt);
		this.session = session;
		this.rule = rule;
		this.requestQueue = requestQueue;
		this.sender = new FileSender(rule.name, rule.serverDir, session.buildMessageWriter(), new FileSenderCallback(requestQueue.size()), true); 
	}
	
	public void startTransfer() {
		sender.start();
	}

	@Override
	public void getFile(GetFileMsg msg) {
		// Files are handed out in queue order, whatever path the request carries. Asking for more
		// files than were queued is a protocol error.
		if (requestQueue.isEmpty()) {
			throw new ProtocolException(Errors.FILE_DOES_NOT_EXIST);
		}
		
		TransferredFile f = requestQueue.poll();
		msg.file = f.getTargetPath();
		sender.addFile(msg);
	}

	@Override
	public void restoreDone(RestoreDoneMsg msg) {
		log.i("Restore done: ", rule);
		// The client has confirmed the end of the restore, so the connection is closed.
		Close.close(clt);
	}
	
	@Override
	public void close() {
		sender.stop(true);
	}
	
	private class FileSenderCallback implements FileSender.Callback {
		/**
		 * Starts at the queue size. With 3 files, afterSend returns true, then true, then false
		 * after the third file.
		 */
		private int fileCount;
		
		public FileSenderCallback(int fileCount) {
			this.fileCount = fileCount;
		}
		
		@Override
		public void beforeSend(String path) {
		}

		@Override
		public boolean afterSend(String path) {
			--fileCount;
			
			return fileCount > 0;
		}
		
		@Override
		public void onError(Throwable e) {
			// Protocol errors are sent to the client as an ErrorMsg, and a failure to send is only
			// logged. Any other failure closes the connection.
			if (e instanceof ProtocolException) {
				ErrorMsg error = ((ProtocolException) e).toMessage();
				try {
					clt.buildMessageWriter().write(error);
				}
				catch (Exception e1) {
					log.e("Failed to send message: ", error, e1);
				}
			}
			else {
				Close.close(clt);
			}
		}
	}
}
