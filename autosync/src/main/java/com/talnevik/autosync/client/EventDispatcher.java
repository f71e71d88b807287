/*
 * Fans each onRule and onServer call out to the registered listeners in the order they were added;
 * a listener that throws stops delivery to the ones after it.
 */
package com.talnevik.autosync.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the changes SyncManager reports on to every registered listener, on the caller's thread.
 */
public class EventDispatcher implements SyncListener {

    /**
     * Copy-on-write lets listeners be added or removed during a dispatch loop, which keeps
     * iterating the snapshot it began with.
     */
    private final List<SyncListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onRule(String ruleName) {
        for (SyncListener l : listeners) {
            l.onRule(ruleName);
        }
    }

    @Override
    public void onServer(String serverName) {
        for (SyncListener l : listeners) {
            l.onServer(serverName);
        }
    }
}
