/*
 * Waits on a Condition within a millisecond budget and returns what is left of it.
 */
package com.talnevik.toolkit;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

public class Sync {
    /**  Helper function for {@link Condition#await} with timeout.
     *
     * @return remaining time left
     */
    public static long await(Condition condition, long ms) throws InterruptedException {
        long r;
        // A negative budget waits without timeout and is returned unchanged, so feeding the result
        // back stays untimed.
        if (ms<0) {
            condition.await();
            r = ms;
        } else {
            long start = System.currentTimeMillis();
            condition.await(ms, TimeUnit.MILLISECONDS);
            // Example: ms=500, waking after 200 ms returns 300; never below zero.
            r = Math.max(0, ms+start-System.currentTimeMillis());
        }
        return r;
    }


}
