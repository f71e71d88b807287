/*
 * Client state for the file-transfer phase of a sync. PrepareTransferMsg sets the total and starts
 * the FileSender. Each GetFileMsg queues a file, and SyncDoneMsg stops the sender and reports
 * success. The sender's callback updates the shared SyncProgress before and after each file and
 * forwards errors to the task.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.FileSender;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.proto.FileHashMsg;
import com.talnevik.autosync.proto.GetFileMsg;
import com.talnevik.autosync.proto.PrepareTransferMsg;
import com.talnevik.autosync.proto.SyncDoneMsg;

public class TransferState extends ClientState<SyncTask> {

    private final SyncProgress progress;
    private final FileSender fileSender;

    public TransferState(SyncTask ctx) {
        super(ctx);
        SyncRule rule = ctx.getRule();
        progress = new SyncProgress(ctx.srv.getName(), rule.name);
        fileSender = new FileSender(rule.name, rule.clientDir, ctx.buildMessageWriter(), new FileSenderCallback(), false);
    }

    @Override
    public void onPrepareTransfer(PrepareTransferMsg msg) {
        progress.setTotal(msg.fileCount);
        fileSender.start();
    }

    /**
     * The done count goes up only when a file was already current, so the first call starts a file
     * without counting it.
     */
    private void progress(String fn) {
        if (progress.getCurrentFile() != null) progress.incrementDone();
        progress.setCurrent(fn);
        progress.setTimestamp(System.currentTimeMillis());
        ctx.onProgress(progress);
    }

    @Override
    public void getFile(GetFileMsg msg) {
        fileSender.addFile(msg);
    }

    @Override
    public void onFileHash(FileHashMsg msg) {

    }

    @Override
    public void onSyncDone(SyncDoneMsg msg) {
        fileSender.stop(true);
        ctx.onSuccess(true);
    }

    @Override
    public void close() {
        fileSender.stop(true);
    }

    private class FileSenderCallback implements FileSender.Callback {
        @Override
        public void beforeSend(String fileName) {
            progress(fileName);
        }

        @Override
        public boolean afterSend(String fileName) {
            // With a total of 3, after the third file done is still 2, so 3 equals 2+1.
            // progress(null) then raises done to 3 and clears the current file, and false is
            // returned.
            if (progress.getTotal() == progress.getDone()+1) {
                // last file
                progress(null);
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onError(Throwable error) {
            ctx.onError(error);
        }
    }
}
