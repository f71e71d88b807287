package com.talnevik.toolkit;

/** Light-weight exception, without stack trace
 *
 */
public class LightException extends Exception {

    public LightException(String message) {
        super(message);
    }

    /** Return instance of itself, without filling in the stack trace.
     * @see java.lang.Throwable#fillInStackTrace()
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
