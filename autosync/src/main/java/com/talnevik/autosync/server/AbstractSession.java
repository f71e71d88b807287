/*
 * Gives each session subclass the client handler it replies through.
 */
package com.talnevik.autosync.server;

public abstract class AbstractSession implements Session {
    protected final ClientHandler clt;

    protected AbstractSession(ClientHandler clt) {
        this.clt = clt;
    }
}
