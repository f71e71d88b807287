/*
 * Receives a client's files for one rule during an incremental sync, driven one message at a time
 * through handleMessage. START_SYNC either finds the stored rule at the right version and asks for
 * file descriptors, or first asks for the rule definition. The descriptor batches are merged
 * against the stored SyncStatus to build the new file list and a queue of files to fetch. Those
 * files are then requested one by one with GetFileMsg, and each answer is FILE_START, FILE_CHUNKs
 * and FILE_END, or FILE_SKIP. When the queue is empty the merged list is saved as the new status.
 */
package com.talnevik.autosync.server.session;

import com.talnevik.autosync.FileDesc;
import com.talnevik.autosync.StatefulFileDesc;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.SyncStatus;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.FileDescMsg;
import com.talnevik.autosync.proto.FileSkipMsg;
import com.talnevik.autosync.proto.FileStartMsg;
import com.talnevik.autosync.proto.GetFileDescMsg;
import com.talnevik.autosync.proto.GetFileMsg;
import com.talnevik.autosync.proto.GetRuleDefMsg;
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
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.FS;
import com.talnevik.toolkit.FSCase;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

public class IncrementalSyncSession extends AbstractSession {
    private static final Log log = Logr.get(IncrementalSyncSession.class);

    private final ClientStatus client;
    private SyncRule rule;
    private SyncStatus    status;
    /**
     * Index into status.files of the next stored descriptor not yet matched against the client's
     * list; it only moves forward during one sync.
     */
    private int nextDescriptor;
    /**
     * Client descriptors whose files must be fetched, polled in arrival order by getNextFile.
     */
    private final Queue<StatefulFileDesc> transferQueue;
    /**
     * New file list for the rule, built in path order during the merge and saved by doneSync.
     */
    private final ArrayList<FileDesc> result;
    private final FS.FileSortStrategy  sort;
    /**
     * Channel of the file being received; it is non-null only between FILE_START and FILE_END,
     * until a write fails, or until close.
     */
    private FileChannel file;
    /**
     * Message objects are reused for every incoming message of their type, refilled by readFrom
     * each time.
     */
    private final StartSyncMsg   startSyncMsg;
    private final RuleDefMsg ruleDefMsg;
    private final FileStartMsg   fileStartMsg;
    private final FileDescMsg    fileDescMsg;
    private final FileSkipMsg    fileSkipMsg;

    IncrementalSyncSession(ClientStatus client, ClientHandler clt) {
        super(clt);
        this.client = client;
        transferQueue = new ArrayDeque<>();
        result = new ArrayList<>();
        // The merge compares paths in the same order the client is told to use through
        // caseSensitiveOrder, so both lists are sorted alike.
        sort = FSCase.CASE_SENSITIVE? FS.FileSortStrategy.FILES_FIRST_CS : FS.FileSortStrategy.FILES_FIRST_CI;
        startSyncMsg = new StartSyncMsg();
        ruleDefMsg = new RuleDefMsg(client.protocolVersion);
        fileStartMsg = new FileStartMsg();
        fileDescMsg  = new FileDescMsg();
        fileSkipMsg  = new FileSkipMsg();
    }

    @Override
    public void close() {
        // Closes any partly written file; clearing the field makes later chunks fail with
        // SEND_STOPPED.
        Close.close(file);
        file = null;
    }

    @Override
    public Session handleMessage(int length, ByteBuffer reader, byte msgType) {
        // Dispatches each message to its step and always returns this, so the session stays in
        // place for the next message; an unknown type raises UNSUPPORTED_MSG.
        switch (msgType) {
            case Messages.START_SYNC:
                startSyncMsg.readFrom(reader);
                startSync(startSyncMsg);
                break;
            case Messages.RULE_DEFINITION:
                ruleDefMsg.readFrom(reader);
                registerRule(ruleDefMsg);
                break;
            case Messages.FILE_DESCRIPTORS:
                fileDescMsg.readFrom(reader);
                addDescriptors(fileDescMsg);
                break;
            case Messages.FILE_START:
                fileStartMsg.readFrom(reader);
                startFile(fileStartMsg);
                break;
            case Messages.FILE_END:
                endFile();
                break;
            case Messages.FILE_SKIP:
                fileSkipMsg.readFrom(reader);
                skipFile(fileSkipMsg);
                break;
            case Messages.FILE_CHUNK:
                writeFile(length - 1 /* msgType is already consumed. */, reader);
                break;
            default:
                throw new ProtocolException(Errors.UNSUPPORTED_MSG,
                                            "Wrong message type: " + msgType);
        }
        return this;
    }

    private void startSync(StartSyncMsg msg) {
        // An unknown rule or a version mismatch makes the client send its definition first, and
        // registerRule continues from there. Either way the result starts empty.
        result.clear();
        rule = clt.ctx.getRule(client.id, msg.ruleId);
        if (rule != null && rule.version == msg.ruleVersion) {
            status = clt.ctx.getStatus(client.id, msg.ruleId);
            // Resetting the index starts the merge at the first stored descriptor; currentDesc
            // treats a null status as an empty stored list.
            nextDescriptor = 0;
            GetFileDescMsg getFileDesc = new GetFileDescMsg();
            getFileDesc.ruleId = rule.id;
            getFileDesc.caseSensitiveOrder = FSCase.CASE_SENSITIVE;
            clt.send(getFileDesc);
        } else {
            log.i("Requesting rule definition: ", Long.toHexString(msg.ruleId));
            GetRuleDefMsg defMsg = new GetRuleDefMsg();
            defMsg.ruleId = msg.ruleId;
            clt.send(defMsg);
        }
    }

    private void registerRule(RuleDefMsg msg) {
        // Builds and stores the rule from the client's definition, with its directory resolved by
        // the context, then asks for descriptors as startSync does for a known rule. The new rule
        // goes only into the context, not the rule field, which addDescriptors reads back at the
        // end.
        String dirPath = clt.ctx.toAbsolutePath(msg.dirPath, client.name);
        SyncRule rule = new SyncRule(msg.ruleId, msg.ruleVersion, msg.ruleName, null, null,
                                     dirPath, msg.syncMode, true,
                                     msg.reliableMasterModTime,
                                     msg.excludeHidden, msg.excludeNames);
        clt.ctx.setRule(client.id, rule);
        GetFileDescMsg getFileDesc = new GetFileDescMsg();
        getFileDesc.ruleId = rule.id;
        getFileDesc.caseSensitiveOrder = FSCase.CASE_SENSITIVE;
        clt.send(getFileDesc);
    }

    private void addDescriptors(FileDescMsg msg) {
        for (StatefulFileDesc desc : msg.files) {
            FileDesc current;
            int cmp;
            // Stored entries that sort before desc are kept in the result unchanged and passed;
            // cmp ends as 1 once the stored list runs out, which treats desc as new.
            while (true) {
                current = currentDesc();
                if (current == null) {
                    cmp = 1;
                    break;
                } else {
                    cmp = FS.compareRelativePaths(current.relPath, desc.file.relPath, sort);
                    if (cmp < 0) {
                        log.d("Missing file: ", current.relPath);
                        result.add(current);
                        nextDescriptor++;
                    } else {
                        break;
                    }
                }
            }
            // With stored entries [a, c] and client entries [b, c unchanged], a sorts before b and
            // is kept, b gives cmp > 0 and is queued as new, then c matches and keeps its stored
            // descriptor, giving result [a, b, c] and queue [b].
            if (cmp > 0) {
                if (!desc.isDeleted()) {
                    log.d("New file: ", desc.file.relPath);
                    transferQueue.add(desc);
                    result.add(desc.file);
                }
            } else if (cmp == 0) {
                // On a match, an unchanged file keeps its stored descriptor, a modified one takes
                // the client's descriptor and is queued, and a deleted one is left out of the
                // result; every case consumes the stored entry.
                if (desc.isUnchanged()) {
                    log.d("Unchanged file: ", desc.file.relPath);
                    result.add(status.files[nextDescriptor]);
                } else if (!desc.isDeleted()) {
                    log.d("Modified file: ", desc.file.relPath);
                    transferQueue.add(desc);
                    result.add(desc.file);
                }
                nextDescriptor++;
            }
        }
        // On the last batch, keep the stored entries the client did not reach, announce how many
        // files follow, then start pulling them.
        if (!msg.hasMore) {
            for (FileDesc current; (current = currentDesc()) != null; nextDescriptor++) {
                result.add(current);
            }
            log.i("Transferring ", transferQueue.size(), " files for ", rule);
            PrepareTransferMsg prepareTransfer = new PrepareTransferMsg();
            prepareTransfer.ruleId = msg.ruleId;
            prepareTransfer.fileCount = transferQueue.size();
            clt.send(prepareTransfer);
            // When the rule came through registerRule the field still holds what startSync read,
            // because registerRule stores the rule only in the context; reading it again gives
            // getNextFile and doneSync the registered rule.
            rule = clt.ctx.getRule(client.id, msg.ruleId);
            getNextFile();
        }
    }

    /**
     * Returns the stored descriptor at nextDescriptor, or null once the stored list is used up or
     * no status was loaded.
     */
    private FileDesc currentDesc() {
        return (status != null && nextDescriptor < status.files.length)?
               status.files[nextDescriptor] : null;
    }

    /**
     * Requests the next queued file, or finishes the sync when the queue is empty; endFile and
     * skipFile call it, so each file is requested only after the previous one is settled.
     */
    private void getNextFile() {
        if (transferQueue.isEmpty()) {
            doneSync();
        } else {
            GetFileMsg getFile = new GetFileMsg();
            getFile.ruleId = rule.id;
            getFile.file = transferQueue.poll().file.relPath;
            clt.send(getFile);
        }
    }

    private void doneSync() {
        log.i("Sync done: ", rule);
        // Saves the merged list with the current time as the rule's new status, tells the client
        // the sync is done and clears rule.
        clt.ctx.setStatus(client.id, new SyncStatus(rule.id, FSCase.CASE_SENSITIVE,
                          result.toArray(new FileDesc[result.size()]), System.currentTimeMillis()));
        SyncDoneMsg done = new SyncDoneMsg();
        done.ruleId = rule.id;
        clt.send(done);
        rule = null;
    }

    private void startFile(FileStartMsg msg) {
        log.d("Starting transfer: ", msg.file);
        // A second FILE_START before FILE_END is refused with SEND_STARTED.
        if (file != null) {
            throw new ProtocolException(Errors.SEND_STARTED);
        }
        File target = new File(rule.serverDir + File.separatorChar + msg.file);
        // Names that resolve outside the rule's directory, for example through "..", are refused
        // before anything is deleted or created.
        if (!isInsideDir(new File(rule.serverDir), target)) {
            throw new ProtocolException(Errors.IO_ERROR, "Invalid file path: " + msg.file);
        }
        if (target.exists()) {
            if (!target.delete()) {
                throw new ProtocolException(Errors.CANT_DELETE_FILE);
            }
        }
        // Missing parent directories are created so files in new subdirectories can be opened.
        File parent = new File(target.getParent());
        parent.mkdirs();
        try {
            file = new FileOutputStream(target).getChannel();
        } catch (FileNotFoundException e) {
            throw new ProtocolException(Errors.IO_ERROR, e.getMessage());
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and links are resolved before the prefix
     * test; failure to resolve is reported as IO_ERROR.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator makes a sibling fail: with base /srv/data/, the target
            // /srv/data2/x does not match the prefix.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            throw new ProtocolException(Errors.IO_ERROR, e.getMessage());
        }
    }

    private void endFile() {
        log.d("Ending transfer.");
        if (file == null) {
            throw new ProtocolException(Errors.SEND_STOPPED);
        }
        // The channel is closed and cleared before the next request, so the following FILE_START
        // finds no open file.
        Close.close(file);
        file = null;
        getNextFile();
    }

    private void skipFile(FileSkipMsg msg) {
        log.w("Skipping transfer (code=", msg.code, "): ", msg.file);
        // A skip while a file is open is refused with SEND_STARTED; otherwise the next file is
        // requested, and the skipped file's descriptor stays in result.
        if (file != null) {
            throw new ProtocolException(Errors.SEND_STARTED);
        }
        getNextFile();
    }

    private void writeFile(int length, ByteBuffer reader) {
        if (file == null) {
            throw new ProtocolException(Errors.SEND_STOPPED);
        }
        try {
            // Limits the buffer to this chunk's length bytes for the write, then restores the old
            // limit, so bytes past the chunk are not written.
            int limit = reader.limit();
            reader.limit(reader.position() + length);
            file.write(reader);
            reader.rewind();
            reader.limit(limit);
        } catch (IOException e) {
            // A failed write closes and clears the file, so later chunks of the same file are
            // refused with SEND_STOPPED.
            Close.close(file);
            file = null;
            throw new ProtocolException(Errors.IO_ERROR, e.getMessage());
        }
    }

}
