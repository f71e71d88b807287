/*
 * Receives a restore from the server. The prepare message checks disk space and sets the file
 * count, and the per-file start, data, skip and end messages are passed to a FileReceiver. The
 * receiver's callback asks for files with GetFileMsg and updates progress around each file. Once
 * the done count reaches the total, it reports success and sends RestoreDoneMsg.
 */
package com.talnevik.autosync.client.restore;

import com.talnevik.autosync.FileReceiver;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.TransferedFileImpl;
import com.talnevik.autosync.TransferredFile;
import com.talnevik.autosync.client.ClientState;
import com.talnevik.autosync.client.SyncProgress;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.FileSkipMsg;
import com.talnevik.autosync.proto.FileStartExtendedMsg;
import com.talnevik.autosync.proto.GetFileMsg;
import com.talnevik.autosync.proto.PrepareTransferExtendedMsg;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.RestoreDoneMsg;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.ByteBuffer;

public class RestoreState extends ClientState<RestoreTask> {

	private static final Log log = Logr.get(RestoreState.class);
	
	private final SyncProgress progress;
	private final FileReceiver fileReceiver;
	/**
	 * Limits how many GetFileMsg requests are sent. It is filled from the prepared file count and
	 * decremented in requestNext.
	 */
	private int remainingRequests;
	/**
	 * Set only when debug logging is on. It is used solely to log each file's duration in endFile.
	 */
	private long startTime;

	public RestoreState(RestoreTask ctx) {
		super(ctx);
		
		SyncRule rule = ctx.getRule();
		progress = new SyncProgress(ctx.srv.getName(), rule.name);
		
		this.fileReceiver = new FileReceiver(rule.name, rule.clientDir, ctx.mgr.getTempFileSuffix(), ctx.getStorageHelper(), new FileReceiverCallback());
	}

	@Override
	public void onPrepareTransfer(PrepareTransferExtendedMsg msg) {
		long available = ctx.availableDiskSpace();
		long required = msg.dataLength;
		// Fails before anything is received. For example, 100 bytes available and 150 required
		// throws NOT_ENOUGH_DISK_SPACE.
		if (required > available)
			throw new ProtocolException(Errors.NOT_ENOUGH_DISK_SPACE, "Not enough available disk space (available="+available+", required="+required+")");
		
		// The request counter and progress total are set before the receiver starts, so
		// requestNext and afterReceive see the file count.
		this.remainingRequests = msg.fileCount;
		progress.setTotal(msg.fileCount);
		
		fileReceiver.start();
	}

	@Override
	public void startFile(FileStartExtendedMsg msg) {
		if (log.isD()) {
			log.d("Starting transfer: ", msg.file);
			startTime = System.currentTimeMillis();
		}
		
		// The server's path is used as both paths of the transferred file.
		TransferedFileImpl f = new TransferedFileImpl(msg.file, msg.file, msg.length, msg.modTime);
		try {
			fileReceiver.startFile(f);
		}
		catch (InterruptedException e) {
			// The interrupt is wrapped unchecked, so this override declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void skipFile(FileSkipMsg msg) {
		log.w("Skipping transfer (code=", msg.code,"): ", msg.file);
		
		// A skipped file has no data, so its length and modification time are 0.
		TransferedFileImpl f = new TransferedFileImpl(msg.file, msg.file, 0, 0);
		try {
			fileReceiver.skipFile(f);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void endFile() {
		if (log.isD()) {
			log.d("Ending transfer. (", System.currentTimeMillis()-startTime, "ms)");
			startTime = 0;
		}
		try {
			fileReceiver.endFile();
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeFile(int dataLen, ByteBuffer data) {
		try {
			fileReceiver.write(dataLen, data);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		fileReceiver.stop(true);
	}

	private class FileReceiverCallback implements FileReceiver.Callback {

		private final MessageWriter writer;
		
		private FileReceiverCallback() {
			this.writer = ctx.buildMessageWriter();
		}
		
		@Override
		public void requestNext() throws Exception {
			// Post-decrement: with a fileCount of 3, requests go out while the counter reads 3, 2
			// and 1. Later calls send nothing.
			if (remainingRequests-- > 0) {
				GetFileMsg msg = new GetFileMsg();
				msg.ruleId = ctx.getRule().id;
				msg.file = null;
				writer.write(msg);
			}
		}

		@Override
		public void beforeReceive(TransferredFile f) {
			progress.setCurrent(f.getSourcePath());
			progress.setTimestamp(System.currentTimeMillis());
			ctx.onProgress(progress);
		}

		@Override
		public boolean afterReceive(TransferredFile f) throws Exception {
			progress.incrementDone();
			// With a total of 3, the third received file triggers the final progress report with
			// no current file, onSuccess(false) and RestoreDoneMsg. Returning false ends
			// receiving, while true continues.
			if (progress.getDone() == progress.getTotal()) {
				progress.setCurrent(null);
				progress.setTimestamp(System.currentTimeMillis());
				ctx.onProgress(progress);
				
				ctx.onSuccess(false);
				
				RestoreDoneMsg msg = new RestoreDoneMsg();
				msg.ruleId = ctx.getRule().id;
				writer.write(msg);
				
				return false;
			}
			return true; // continue
		}

		@Override
		public void onError(Throwable t) {
			// Receiver errors are handed to the task.
			ctx.onError(t);
		}
		
	}
}
