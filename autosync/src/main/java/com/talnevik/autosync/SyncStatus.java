/*
 * Sync status of one rule as saved and loaded by StatusPersistence: file descriptors, the last
 * sync time and whether file order is case sensitive.
 */
package com.talnevik.autosync;

public class SyncStatus {

    public final long ruleId;

    public final FileDesc[] files;

    public final long lastSyncTime;

    public final boolean caseSensitiveOrder;

    public SyncStatus(long ruleId,
                      boolean caseSensitiveOrder,
                      FileDesc[] files,
                      long lastSyncTime){
        this.ruleId = ruleId;
        this.caseSensitiveOrder = caseSensitiveOrder;
        this.files = files;
        this.lastSyncTime = lastSyncTime;
    }
}
