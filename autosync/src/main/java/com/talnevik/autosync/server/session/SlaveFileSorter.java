/*
 * Lists the files under a root directory in the given sort order and pairs them with a previous
 * status array sorted the same way. FS.visitFiles calls visit for each file. A file whose relative
 * path matches a previous entry updates and reuses that entry; otherwise a new entry is made, and
 * previous entries with no file on disk are left out. sort resets the cursor and the result, so
 * one sorter can run several sorts.
 */
package com.talnevik.autosync.server.session;

import com.talnevik.autosync.SlaveFileStatus;
import com.talnevik.toolkit.FS;
import com.talnevik.toolkit.Filter;
import com.talnevik.toolkit.Visitor;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SlaveFileSorter implements Visitor<File> {
    private final URI rootDir;
    private final FS.FileSortStrategy  sort;
    private final Filter<File> fileFilter;
    private SlaveFileStatus[] previous;
    private List<SlaveFileStatus> result;
    /**
     * Index of the first previous entry not yet matched or passed; it only moves forward within
     * one sort.
     */
    private int currentDesc;

    public SlaveFileSorter(String rootDir, boolean caseSensitiveOrder, Filter<File> fileFilter) {
        this.rootDir = new File(rootDir).toURI();
        sort = caseSensitiveOrder? FS.FileSortStrategy.FILES_FIRST_CS
                                 : FS.FileSortStrategy.FILES_FIRST_CI;
        this.fileFilter = fileFilter;
    }

    public List<SlaveFileStatus> sort(SlaveFileStatus[] files) {
        previous = files;
        result = new ArrayList<>((files == null) ? 16 : files.length);
        currentDesc = 0;
        File root = new File(rootDir);
        FS.visitFiles(root, this, sort, fileFilter);
        return result;
    }

    @Override
    public void visit(File file) {
        if (fileFilter != null && !fileFilter.test(file)) {
            return;
        }
        String relPath = FS.relativize(rootDir, file);
        if (previous != null) {
            while (currentDesc < previous.length) {
                SlaveFileStatus status = previous[currentDesc];
                // cmp < 0 means the file sorts before the current previous entry, so the file is
                // new and the entry waits; cmp > 0 means the entry has no file on disk, so it is
                // skipped.
                int cmp = FS.compareRelativePaths(relPath, status.getRelPath(), sort);
                if (cmp < 0) {
                    newFile(file, relPath);
                    return;
                } else if (cmp == 0) {
                    update(status, file);
                    currentDesc++;
                    return;
                }
                currentDesc++;
            }
        }
        newFile(file, relPath);
    }

    private void update(SlaveFileStatus status, File file) {
        status.updateSlaveSide(file);
        result.add(status);
    }

    private void newFile(File file, String relPath) {
        SlaveFileStatus status = new SlaveFileStatus(relPath);
        status.updateSlaveSide(file);
        result.add(status);
    }
}
