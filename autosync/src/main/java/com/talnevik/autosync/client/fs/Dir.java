/*
 * Carries one listed directory: its nesting level, its path text and the names under it.
 */
package com.talnevik.autosync.client.fs;

public class Dir {

    public final int level;
    public final String path;
    public final String[] dirs;

    public Dir(int level, String path, String[] dirs) {
        this.level = level;
        this.path = path;
        this.dirs = dirs;
    }
}
