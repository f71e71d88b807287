/*
 * Describes one sync rule: a client directory paired with a server directory on a server id, plus
 * mode, enable and exclusion settings, which RulePersistence writes and reads. Only lastSyncTime
 * can change after construction. It is volatile, so a value set by one thread is seen by readers
 * in others.
 */
package com.talnevik.autosync;

import com.talnevik.toolkit.FS;

import java.util.UUID;

/**
 * 同步规则
 */
public class SyncRule {

    public final long id;

    public final int version;

    public final String name;

    public final UUID serverId;

    public final String clientDir;

    public final String serverDir;

    public final short syncMode;

    public final boolean enabled;

    public final boolean reliableClientModTime;

    public final boolean excludeHidden;

    /**
     * May be null for rules loaded from files older than format 5; the constructor keeps the given
     * array itself.
     */
    public final String[] excludeNames;

    /**
     * Last name component of clientDir, taken once through FS.getFileName in the constructor.
     */
    public final String dirName;


    private volatile long lastSyncTime;


    public SyncRule(long id,
                    int version,
                    String name,
                    UUID serverId,
                    String clientDir,
                    String serverDir,
                    short syncMode,
                    boolean enabled,
                    boolean reliableClientModTime,
                    boolean excludeHidden,
                    String[] excludeNames){
        this.id = id;
        this.version = version;
        this.name = name;
        this.serverId = serverId;
        this.clientDir = clientDir;
        this.serverDir = serverDir;
        this.syncMode = syncMode;
        this.enabled = enabled;
        this.reliableClientModTime = reliableClientModTime;
        this.excludeHidden = excludeHidden;
        this.excludeNames = excludeNames;

        dirName = FS.getFileName(clientDir);
    }

    public long getLastSyncTime(){
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime){
        this.lastSyncTime = lastSyncTime;
    }

    @Override
    public String toString(){
        // For name "Photos", id 26 and version 3 this gives "Photos[1a,3]".
        return name + "[" + Long.toHexString(id) + "," + version + "]";
    }
}
