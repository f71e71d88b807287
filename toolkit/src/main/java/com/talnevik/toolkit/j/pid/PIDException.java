/*
 * Checked exception tagged with a Type, so callers can tell a start failure, a stop failure and an
 * I/O error apart through getType.
 */
package com.talnevik.toolkit.j.pid;

public class PIDException extends Exception {

    public enum Type {
        START_FAILURE,
        STOP_FAILURE,
        IO_ERROR
    }

    private final Type type;

    public PIDException(Type type, String message) {
        super(message);
        this.type = type;
    }

    public PIDException(Type type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
