package com.talnevik.toolkit.cnx;

/**
 * Defines an object that listens to remote disconnections
 */
public interface ConnectionListener {

    /**
     * Called when the connection ended
     *
     * @param error The optional error that triggered the disconnection
     */
    void onDisconnect(Throwable error);
}
