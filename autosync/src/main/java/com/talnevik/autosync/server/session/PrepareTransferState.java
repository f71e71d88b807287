/*
 * Works out which files a full sync must fetch from the client, as one state of FullSyncSession.
 * startSync, or registerRule when the rule is unknown or outdated, lists the server directory
 * through SlaveFileSorter and asks the client for descriptors. Outside MIRROR mode that listing is
 * merged with the saved slave-side status. Each descriptor batch is merged in path order against
 * the listing, so iter, nextDescriptor, rule and result carry over between calls. On the last
 * batch, the remaining server entries lose their master side, the status is saved (except in
 * MIRROR mode), and the request queue is handed to session.transfer.
 */
package com.talnevik.autosync.server.session;

import com.talnevik.autosync.FileFilter;
import com.talnevik.autosync.SlaveFileStatus;
import com.talnevik.autosync.StatefulFileDesc;
import com.talnevik.autosync.SyncMode;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.SyncSlaveStatus;
import com.talnevik.autosync.TransferredFile;
import com.talnevik.autosync.proto.FileDescMsg;
import com.talnevik.autosync.proto.GetFileDescMsg;
import com.talnevik.autosync.proto.GetRuleDefMsg;
import com.talnevik.autosync.proto.RuleDefMsg;
import com.talnevik.autosync.proto.StartSyncMsg;
import com.talnevik.autosync.server.ClientHandler;
import com.talnevik.autosync.server.ClientStatus;
import com.talnevik.toolkit.FS;
import com.talnevik.toolkit.FSCase;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class PrepareTransferState extends FullSyncSession.AbstractState {
    private static final Log log = Logr.get(PrepareTransferState.class);

    private final FullSyncSession session;
    private final ClientStatus client;
    private final Queue<TransferredFile> requestQueue;
    private final FS.FileSortStrategy  sort;
    private SyncRule rule;
    /**
     * Cursor over the sorted server listing; nextDescriptor holds the entry it last returned, or
     * null once the listing is used up.
     */
    private Iterator<SlaveFileStatus> iter;
    private SlaveFileStatus   nextDescriptor;
    /**
     * Slave status entries to save after the merge; null in MIRROR mode, where addToResult does
     * nothing.
     */
    private List<SlaveFileStatus> result;

    public PrepareTransferState(ClientHandler clt, FullSyncSession session, ClientStatus client) {
        super(clt);
        this.session = session;
        this.client = client;
        requestQueue = new ArrayDeque<>();
        // Paths are compared in the same order the client is asked to use through
        // caseSensitiveOrder, so both sorted lists line up.
        sort = FSCase.CASE_SENSITIVE? FS.FileSortStrategy.FILES_FIRST_CS : FS.FileSortStrategy.FILES_FIRST_CI;
    }

    @Override
    public void startSync(StartSyncMsg msg) {
        rule = clt.ctx.getRule(client.id, msg.ruleId);
        if (rule != null && rule.version == msg.ruleVersion) {
            doSync();
        } else {
            log.i("Requesting rule definition: ", Long.toHexString(msg.ruleId));
            GetRuleDefMsg defMsg = new GetRuleDefMsg();
            defMsg.ruleId = msg.ruleId;
            clt.send(defMsg);
        }
    }

    private void doSync() {
        log.i("Starting sync: ", rule, " (mode=", rule.syncMode, ")");
        List<SlaveFileStatus> files;
        if (rule.syncMode == SyncMode.MIRROR) {
            /* MIRROR neither uses nor saves the previous slave-side status. */
            files = new SlaveFileSorter(rule.serverDir, FSCase.CASE_SENSITIVE,
                    new FileFilter(rule)).sort(null);
            result = null;
        } else {
            SyncSlaveStatus slaveStatus = clt.ctx.loadSlaveStatus(client.id, rule.id);
            SlaveFileStatus[] previous = (slaveStatus != null)? slaveStatus.files : null;
            files = new SlaveFileSorter(rule.serverDir, FSCase.CASE_SENSITIVE,
                    new FileFilter(rule)).sort(previous);
            // The capacity leaves room for some new files beyond the listed ones.
            result = new ArrayList<>(files.size() + 16);
        }
        iter = files.iterator();
        // nextDescriptor is primed before any descriptor arrives, because addDescriptor compares
        // against it directly.
        if (iter.hasNext()) {
            nextDescriptor = iter.next();
        } else {
            nextDescriptor = null;
        }
        GetFileDescMsg getFileDesc = new GetFileDescMsg();
        getFileDesc.ruleId = rule.id;
        getFileDesc.caseSensitiveOrder = FSCase.CASE_SENSITIVE;
        clt.send(getFileDesc);
    }

    @Override
    public void registerRule(RuleDefMsg msg) {
        // Stores the client's rule definition under this client and starts the sync with it.
        String dirPath = clt.ctx.toAbsolutePath(msg.dirPath, client.name);
        rule = new SyncRule(msg.ruleId, msg.ruleVersion, msg.ruleName, null, null,
                                     dirPath, msg.syncMode, true,
                                     msg.reliableMasterModTime,
                                     msg.excludeHidden, msg.excludeNames);
        clt.ctx.setRule(client.id, rule);
        doSync();
    }

    @Override
    public void addDescriptors(FileDescMsg msg) {
        for (StatefulFileDesc desc : msg.files) {
            addDescriptor(desc);
        }
        if (!msg.hasMore) {
            if (result != null) {
                // Server entries left after the client's last descriptor are absent on the client;
                // handleDeleted advances nextDescriptor, which ends the loop.
                while (nextDescriptor != null) {
                    handleDeleted(nextDescriptor);
                }
                SyncSlaveStatus slaveStatus = new SyncSlaveStatus(rule.id,
                        result.toArray(new SlaveFileStatus[result.size()]),  System.currentTimeMillis());
                clt.ctx.saveStatus(client.id, rule.id, slaveStatus);
            }
            session.transfer(rule, requestQueue);
        }
    }

    private void addDescriptor(StatefulFileDesc desc) {
        // Server entries sorting before desc are absent on the client and are handled as deleted
        // until desc's path is reached or passed. A match updates and consumes the entry. A server
        // entry sorting after desc, or a used-up listing, makes desc a new file without consuming
        // anything.
        while (nextDescriptor != null) {
            SlaveFileStatus current = nextDescriptor;
            int cmp = FS.compareRelativePaths(current.getRelPath(), desc.file.relPath, sort);
            if (cmp < 0) {
                handleDeleted(current);
            } else if (cmp == 0) {
                // The client's mod time is ignored only when the rule does not rely on client mod
                // times and either the entry has no master side yet, or it was ignored before and
                // the client reports the same mod time.
                boolean ignoreMasterModTime =
                        !rule.reliableClientModTime
                        && (!current.hasMasterSide() || (current.isIgnoreMasterModTime() && current.getMasterModTime() == desc.file.getModTime()));
                current.updateMasterSide(desc.file, ignoreMasterModTime);
                addToResult(current);
                if (current.isInSync()) {
                    /* up to date */
                    log.d("Existing file: ", current.getRelPath());
                } else if (current.hasSlaveSideModification()) {
                    /* conflict: local change and remote change */
                    handleConflict(current);
                } else {
                    /* remote change only */
                    log.d("Modified file: ", current.getRelPath());
                    requestQueue.add(current);
                }
                nextDesc();
                return;
            } else {
                addNew(desc);
                return;
            }
        }
        addNew(desc);
    }

    /**
     * The entry stays in the status only while the server still has its own copy; nextDesc moves
     * on either way.
     */
    private void handleDeleted(SlaveFileStatus status) {
        log.d("Removed file: ", status.getRelPath());
        status.deleteMasterSide();
        if (status.hasSlaveSide()) {
            addToResult(status);
        }
        nextDesc();
    }

    private void handleConflict(SlaveFileStatus status) {
        log.d("Conflicting file: ", status.getRelPath());
        // MIRROR overwrites the local copy. SLAVE_NO_BACKUP keeps it and requests nothing.
        // SLAVE_WITH_BACKUP fetches the client's copy under a backup name.
        switch  (rule.syncMode) {
            case SyncMode.MIRROR:
                requestQueue.add(status);
                break;
            case SyncMode.SLAVE_NO_BACKUP:
                break;
            case SyncMode.SLAVE_WITH_BACKUP:
                String backupFile = toBackup(status);
                if (backupFile != null) {
                    status.setBackupPath(backupFile);
                    requestQueue.add(status);
                }
                break;
            // Any other mode logs an error and requests nothing.
            default:
                log.e("Unknown sync mode: ", rule.syncMode);
        }
    }

    private void addToResult(SlaveFileStatus status) {
        if (result != null) {
            result.add(status);
        }
    }

    /**
     * Returns the backup path relative to the rule directory, or null when a file there already
     * has the master side's size and mod time, so that nothing is requested again.
     */
    private String toBackup(SlaveFileStatus status) {
        StringBuilder builder = new StringBuilder(128);
        buildBackupPath(builder, status.getRelPath());
        String backupFile = builder.toString();
        builder.setLength(0);
        builder.append(rule.serverDir).append(File.separatorChar).append(backupFile);
        File backup = new File(builder.toString());
        if (backup.exists() && backup.length() == status.getMasterSize() &&
                FS.isSameModTime(backup.lastModified(), status.getMasterModTime())) {
            return null; // already transferred
        } else {
            return backupFile;
        }
    }

    /**
     * Inserts the backup tag before the extension of the last path element: "docs/report.pdf" has
     * its dot at 6 in "report.pdf", so endpos becomes 10 - 6 = 4 and the result is "docs/report",
     * then the tag, then ".pdf". A name without a dot gets the tag appended.
     */
    private void buildBackupPath(StringBuilder sb, String origPath) {
        String origName = Paths.get(origPath).getFileName().toString();
        int endpos = origName.lastIndexOf('.');
        if (endpos == -1) {
            sb.append(origPath).append(clt.ctx.getBackupFileTag());
        } else {
            // endpos changes from the dot's index in the name to the extension's length, which
            // also counts from the end of the whole path.
            endpos = origName.length() - endpos;
            sb.append(origPath, 0, origPath.length() - endpos)
              .append(clt.ctx.getBackupFileTag())
              .append(origPath, origPath.length() - endpos, origPath.length());
        }
    }

    /**
     * A new file gets an entry with only its master side set, and it is always requested.
     */
    private void addNew(StatefulFileDesc desc) {
        log.d("New file: ", desc.file.relPath);
        SlaveFileStatus newFile = new SlaveFileStatus(desc.file.relPath);
        newFile.updateMasterSide(desc.file, false);
        addToResult(newFile);
        requestQueue.add(newFile);
    }

    private void nextDesc() {
        if (iter.hasNext()) {
            nextDescriptor = iter.next();
        } else {
            nextDescriptor = null;
        }
    }
}
