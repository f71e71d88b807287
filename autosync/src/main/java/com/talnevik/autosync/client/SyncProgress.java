/*
 * Mutable progress for one rule on one server: total file count, files done, current file name and
 * the time of the last update. TransferState keeps a single instance and changes it as files are
 * sent.
 */
package com.talnevik.autosync.client;

public class SyncProgress implements Cloneable {

    private final String server;
    private final String rule;
    private int total;
    private int done;
    private String current;
    private long timestamp;

    public SyncProgress(String server, String rule) {
        this.server = server;
        this.rule = rule;
    }

    public int getTotal() {
        return total;
    }

    public int getDone() {
        return done;
    }

    public String getCurrentFile() {
        return current;
    }

    public String getRule() {
        return rule;
    }

    public String getServer() {
        return server;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void incrementDone() {
        done++;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Every field is a primitive or an immutable String, so the shallow copy is independent of the
     * original. The class implements Cloneable, so the catch branch does not run.
     */
    @Override
    public SyncProgress clone() {
        try {
            return (SyncProgress) super.clone();
        } catch (CloneNotSupportedException ignored) {
            return null;
        }
    }
}
