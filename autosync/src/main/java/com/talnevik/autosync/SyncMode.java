/*
 * Short codes stored in SyncRule.syncMode: mirror, and slave with or without backup.
 */
package com.talnevik.autosync;

public interface SyncMode {

    /**
     * 镜像模式
     */
    short MIRROR = 1;

    /**
     * 从属模式（备份）
     */
    short SLAVE_WITH_BACKUP = 2;

    /**
     * 从属模式（无备份）
     */
    short SLAVE_NO_BACKUP = 3;

}
