package com.talnevik.toolkit;

/** Unique identifier generator
 *
 */
public class IdGen {

    /**
     * Identifiers are never lower than the wall clock in milliseconds, but they can run ahead of
     * it.
     */
    private long lastId = 0;

    /** Generate new identifier. Identifier is increasing with each run, thus can be used to sort ids.
     */
    public long generate() {
        synchronized (this) {
            long id = System.currentTimeMillis();
            // If the clock has not advanced or went back, take lastId+1. Two calls within
            // millisecond 1000 give 1000 and 1001.
            if (lastId>=id)
                id = lastId+1;
            lastId = id;
            return id;
        }
    }

}
