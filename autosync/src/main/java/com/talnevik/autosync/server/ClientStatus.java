/*
 * Immutable record of a known client's id, name and protocol version; toString prints the name
 * followed by the hex id in brackets.
 */
package com.talnevik.autosync.server;

/**
 * Describes a known client.
 */
public class ClientStatus {
    public final long id;
    public final String name;
    public final short protocolVersion;

    public ClientStatus(long id, String name, short protocolVersion) {
        this.id = id;
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    @Override
    public String toString() {
        return name + "[" + Long.toHexString(id) + "]";
    }
}
