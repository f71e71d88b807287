/*
 * Slave-mode status of one rule as saved and loaded by SlaveStatusPersistence: per-file statuses
 * and the last sync time, all fixed at construction.
 */
package com.talnevik.autosync;

public class SyncSlaveStatus {

    public final long ruleId;

    public final SlaveFileStatus[] files;

    public final long lastSyncTime;

    public SyncSlaveStatus(long ruleId,
                           SlaveFileStatus[] files,
                           long lastSyncTime){
        this.ruleId = ruleId;
        this.files = files;
        this.lastSyncTime = lastSyncTime;
    }
}
