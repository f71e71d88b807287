/*
 * Unchecked protocol error holding a numeric code and optional text; toMessage copies both into an
 * ErrorMsg so the error can be sent as a message.
 */
package com.talnevik.autosync.proto;

public class ProtocolException extends RuntimeException {
    private static final long serialVersionUID = 4155799799618497165L;

    private final int code;

    public ProtocolException(int code) {
        // With no text the message is null, so toString gives, for example, "[5] null".
        this(code, null);
    }

    public ProtocolException(String message) {
        // Text-only errors get -1 as their code.
        this(-1, message);
    }

    public ProtocolException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public ErrorMsg toMessage() {
        ErrorMsg msg = new ErrorMsg();
        msg.code = getCode();
        msg.message = getMessage();
        return msg;
    }

    @Override
    public String toString() {
        return "[" + code + "] " + getMessage();
    }
}
