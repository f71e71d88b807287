/*
 * Closes any number of AutoCloseables, given as varargs or as an Iterable, one at a time through
 * closeOne, so a failure on one does not stop the rest from being closed.
 */
package com.talnevik.toolkit;

import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

/**
 * Quiet close: null entries are skipped, and a failure is logged, never thrown.
 */
public class Close {

    private static final Log log = Logr.get(Close.class);

    public static void close(AutoCloseable... closeables) {
        if (closeables == null) return;
        for (AutoCloseable c : closeables) {
            closeOne(c);
        }
    }

    public static void close(Iterable<? extends AutoCloseable> closeables) {
        if (closeables == null) return;
        for (AutoCloseable c : closeables) {
            closeOne(c);
        }
    }

    private static void closeOne(AutoCloseable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception e) {
            // The resource and the exception are both logged as a warning.
            log.w("Failed to close ", c, e);
        }
    }
}
