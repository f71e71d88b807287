/*
 * Fetches the files queued by PrepareTransferState through a FileReceiver, as one state of
 * FullSyncSession. The receiver's callback takes the next file from requestQueue, moves it to
 * receiveQueue and sends GetFileMsg. Each FILE_START or FILE_SKIP then takes the head of
 * receiveQueue, so answers pair with requests in order. Chunks and FILE_END go straight to the
 * receiver. Once as many files as were queued at construction have been received, the callback
 * ends the sync through session.doneSync.
 */
package com.talnevik.autosync.server.session;

import com.talnevik.autosync.FileReceiver;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.TransferredFile;
import com.talnevik.autosync.proto.ErrorMsg;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.FileSkipMsg;
import com.talnevik.autosync.proto.FileStartMsg;
import com.talnevik.autosync.proto.GetFileMsg;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.server.ClientHandler;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TransferState extends FullSyncSession.AbstractState {
    private static final Log log = Logr.get(TransferState.class);

    private final FullSyncSession session;
    private final SyncRule rule;
    private final Queue<TransferredFile> requestQueue;
    private final BlockingQueue<TransferredFile> receiveQueue;
    private final FileReceiver receiver;
    /**
     * Start time of the current file, set only while debug logging is on, for the duration logged
     * at FILE_END.
     */
    private long startTime;

    public TransferState(ClientHandler clt, FullSyncSession session, SyncRule rule,
                         Queue<TransferredFile> requestQueue) {
        super(clt);
        this.session = session;
        this.rule = rule;
        this.requestQueue = requestQueue;
        receiveQueue = new LinkedBlockingQueue<>();
        receiver = new FileReceiver(rule.name, rule.serverDir, clt.ctx.getTempFileSuffix(),
                                    new FileReceiverCallback());
    }

    public void startTransfer() { receiver.start(); }

    @Override
    public void startFile(FileStartMsg msg) {
        if (log.isD()) {
            log.d("Starting transfer: ", msg.file);
            startTime = System.currentTimeMillis();
        }
        TransferredFile futureFile = receiveQueue.poll();
        try {
            receiver.startFile(futureFile);
        } catch (InterruptedException e) {
            // An interruption while handing work to the receiver is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void endFile() {
        if (log.isD()) {
            log.d("Ending transfer. (", System.currentTimeMillis() - startTime, "ms)");
            startTime = 0;
        }
        try {
            receiver.endFile();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void skipFile(FileSkipMsg msg) {
        log.w("Skipping transfer (code=", msg.code, "): ", msg.file);
        TransferredFile futureFile = receiveQueue.poll();
        // A skip must name the file that was requested first; anything else is refused with
        // UNSUPPORTED_MSG.
        if (futureFile == null || !futureFile.getSourcePath().equals(msg.file)) {
            throw new ProtocolException(Errors.UNSUPPORTED_MSG);
        }
        try {
            receiver.skipFile(futureFile);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeFile(int length, ByteBuffer buf) {
        try {
            receiver.write(length, buf);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        receiver.stop(true);
    }

    private class FileReceiverCallback implements FileReceiver.Callback {
        private final MessageWriter writer;
        private int remaining;

        private FileReceiverCallback() {
            writer = clt.buildMessageWriter();
            // The count of files still to receive is taken from requestQueue when TransferState's
            // constructor builds the callback, so the queue must be complete by then.
            remaining = requestQueue.size();
        }

        @Override
        public void requestNext() throws Exception {
            // With an empty queue nothing is sent; the transfer ends through afterReceive.
            if (!requestQueue.isEmpty()) {
                TransferredFile futureFile = requestQueue.poll();
                receiveQueue.offer(futureFile);
                GetFileMsg getFileMsg = new GetFileMsg();
                getFileMsg.ruleId = rule.id;
                getFileMsg.file   = futureFile.getSourcePath();
                writer.write(getFileMsg);
            }
        }

        @Override
        public void beforeReceive(TransferredFile current) {
        }

        @Override
        public boolean afterReceive(TransferredFile current) {
            // With three queued files, the third call brings remaining to 0, ends the sync and
            // returns false; earlier calls return true.
            remaining--;
            if (remaining <= 0) {
                session.doneSync(rule);
                return false;
            }
            return true;
        }

        @Override
        public void onError(Throwable error) {
            // Protocol errors are reported to the client as an ErrorMsg; any other error closes
            // the client connection.
            if (error instanceof ProtocolException) {
                ErrorMsg msg = ((ProtocolException) error).toMessage();
                try {
                    writer.write(msg);
                } catch (Exception e) {
                    log.e("Failed to send message: ", msg, e);
                }
            } else {
                Close.close(clt);
            }
        }
    }
}
