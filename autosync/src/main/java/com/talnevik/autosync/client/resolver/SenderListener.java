package com.talnevik.autosync.client.resolver;

/**
 * Receives events from the broadcast sender used to send resolution queries.
 *
 */
public interface SenderListener {
    /**
     * Brings an event signaling that the sender is closed.
     * @param e the reason, or {@code null} for a regular close.
     */
    void onSenderClose(Throwable e);
}
