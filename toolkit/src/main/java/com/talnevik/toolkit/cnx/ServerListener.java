package com.talnevik.toolkit.cnx;

/**
 * Callback for a server's end, receiving the optional error that caused it.
 */
public interface ServerListener {

    /**
     * Called when the server ends
     *
     * @param error The optional error that triggered the disconnection
     */
    void onStop(Throwable error);
}
