/*
 * Runs a full sync for one client as a state machine. handleMessage decodes each incoming message
 * into a message object kept for the session and forwards it to the current state. The base state
 * throws UNSUPPORTED_MSG for every event, so a state accepts only the events it overrides. The
 * session starts in PrepareTransferState. transfer, called with a rule and its queued files,
 * either sends a PrepareTransferMsg and switches to a TransferState, or, when the queue is empty,
 * finishes the rule at once through doneSync. close is passed on to whichever state is current.
 */
package com.talnevik.autosync.server.session;

import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.TransferredFile;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.FileDescMsg;
import com.talnevik.autosync.proto.FileSkipMsg;
import com.talnevik.autosync.proto.FileStartMsg;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.autosync.proto.PrepareTransferMsg;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.RuleDefMsg;
import com.talnevik.autosync.proto.StartSyncMsg;
import com.talnevik.autosync.proto.SyncDoneMsg;
import com.talnevik.autosync.server.AbstractSession;
import com.talnevik.autosync.server.ClientHandler;
import com.talnevik.autosync.server.ClientStatus;
import com.talnevik.autosync.server.Session;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.ByteBuffer;
import java.util.Queue;

public class FullSyncSession extends AbstractSession {

    private static final Log log = Logr.get(FullSyncSession.class);

    private final ClientStatus client;
    private final StartSyncMsg startSyncMsg;
    private final RuleDefMsg ruleDefMsg;
    private final FileStartMsg fileStartMsg;
    private final FileDescMsg fileDescMsg;
    private final FileSkipMsg fileSkipMsg;

    //used to process incoming messages
    private AbstractState state;

    public FullSyncSession(ClientStatus client, ClientHandler clt) {
        super(clt);
        this.client = client;

        startSyncMsg = new StartSyncMsg();
        // The rule-definition decoder is built with the client's protocol version, so how a rule
        // is read can depend on it.
        ruleDefMsg = new RuleDefMsg(client.protocolVersion);
        fileStartMsg = new FileStartMsg();
        fileDescMsg = new FileDescMsg();
        fileSkipMsg = new FileSkipMsg();

        state = new PrepareTransferState(clt, this, client);
    }

    @Override
    public Session handleMessage(int size, ByteBuffer buf, byte type) {
        switch (type) {
            case Messages.START_SYNC:
                startSyncMsg.readFrom(buf);
                state.startSync(startSyncMsg);
                break;
            case Messages.RULE_DEFINITION:
                ruleDefMsg.readFrom(buf);
                state.registerRule(ruleDefMsg);
                break;
            case Messages.FILE_DESCRIPTORS:
                fileDescMsg.readFrom(buf);
                state.addDescriptors(fileDescMsg);
                break;
            case Messages.FILE_START:
                fileStartMsg.readFrom(buf);
                state.startFile(fileStartMsg);
                break;
            case Messages.FILE_CHUNK:
                // FILE_CHUNK has no decoded message object. The raw buffer goes to the state
                // together with one less than the received size.
                state.writeFile(size-1, buf);
                break;
            case Messages.FILE_END:
                state.endFile();
                break;
            case Messages.FILE_SKIP:
                fileSkipMsg.readFrom(buf);
                state.skipFile(fileSkipMsg);
                break;
            default:
                throw new ProtocolException(Errors.UNSUPPORTED_MSG, "Wrong message type: "+type);
        }

        return this;
    }

    void transfer(SyncRule rule, Queue<TransferredFile> files) {
        // The size is read once and used both for the log and for PrepareTransferMsg.fileCount.
        // For example, 3 queued files announce fileCount 3 before the transfer begins.
        int num = files.size();
        if (num > 0) {
            log.i("Transferring ", num, " files for ", rule);
            PrepareTransferMsg msg = new PrepareTransferMsg();
            msg.ruleId = rule.id;
            msg.fileCount = num;
            clt.send(msg);
            // The new state is installed before startTransfer runs, so that the current state is
            // the TransferState from then on.
            state = new TransferState(clt, this, rule, files);
            ((TransferState)state).startTransfer();
        } else {
            //no file to transfer, the transfer is already done.
            doneSync(rule);
            // After an empty transfer no state remains, and close checks for that null.
            state = null;
        }
    }

    /**
     * The rule's last sync time is stamped and stored in the context before SyncDoneMsg goes out,
     * so the client is told only after the rule has been saved.
     */
    void doneSync(SyncRule rule) {
        log.i("Sync done: ", rule);
        //update the sync time.
        rule.setLastSyncTime(System.currentTimeMillis());
        clt.ctx.setRule(client.id, rule);
        SyncDoneMsg msg = new SyncDoneMsg();
        msg.ruleId = rule.id;
        clt.send(msg);
    }

    @Override
    public void close() {
        // state can be null after an empty transfer, so the null check prevents a call on nothing.
        if (state != null)
            state.close();
    }


    //============================================================
    // State platform
    //============================================================

    static class AbstractState  {

        /**
         * Each state keeps the client handler so it can send replies.
         */
        protected final ClientHandler clt;

        public AbstractState(ClientHandler clt) {
            this.clt = clt;
        }

        public void startSync(StartSyncMsg msg) {
            throw new ProtocolException(Errors.UNSUPPORTED_MSG);
        }

        public void registerRule(RuleDefMsg msg) {
            throw new ProtocolException(Errors.UNSUPPORTED_MSG);
        }

        public void addDescriptors(FileDescMsg msg) {
            throw new ProtocolException(Errors.UNSUPPORTED_MSG);
        }

        public void startFile(FileStartMsg msg) {
            throw new ProtocolException(Errors.UNSUPPORTED_MSG);
        }

        public void writeFile(int size, ByteBuffer buf) {
            throw new ProtocolException(Errors.UNSUPPORTED_MSG);
        }

        public void endFile() {
            throw new ProtocolException(Errors.UNSUPPORTED_MSG);
        }

        public void skipFile(FileSkipMsg msg) {
            throw new ProtocolException(Errors.UNSUPPORTED_MSG);
        }

        /**
         * States that hold resources override this, and the session's close reaches it.
         */
        public void close() {
            //per default: nothing to do
        }


    }


}
