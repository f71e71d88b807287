package com.talnevik.autosync.server;

import com.talnevik.toolkit.AbstractWorker;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

class CleanUpTask {
    private static final Log log = Logr.get(CleanUpTask.class);

    /**
     * Duration, in ms, to wait for before GC'ing.
     */
    private static final long WAIT_TIME_BEFORE_GC = 1000;
    /**
     * Duration, in ms, to wait until next GC.
     */
    private static final long WAIT_TIME_AFTER_GC = 60000;

    /**
     * Duration, in ms, to wait for a new trigger while clients are connected.
     */
    private static final long TIMEOUT = 60000;

    private final SyncServer server;

    private final Object lock;
    private long triggerTime;
    private Worker worker;
    private boolean stopped;

    CleanUpTask(SyncServer server) {
        this.server = server;
        lock = new Object();
        triggerTime = -1;
        worker = null;
        stopped = false;
    }

    void stop() {
        Worker w;
        synchronized (lock) {
            stopped = true;
            w = worker;
            worker = null;
            triggerTime = -1;
        }
        if (w != null)
            w.stop(true);
    }

    void trigger() {
        long t = System.currentTimeMillis();
        synchronized (lock) {
            if (stopped)
                return;

            triggerTime = t;
            if (worker == null) {
                worker = new Worker();
                worker.start();
            } else {
                lock.notify();
            }
        }
    }

    private class Worker extends AbstractWorker {
        long waitTime;

        public Worker() {
            super(CleanUpTask.class.getSimpleName());
            waitTime = WAIT_TIME_BEFORE_GC;
        }

        @Override protected boolean doWork() throws Exception {
            while (waitTime > 0) {
                // Do this in a loop to ensure GC will actually be triggered
                // some time after the last trigger.
                if (log.isD())
                    log.d("No more clients, waiting ", waitTime, "ms before GC...");
                Thread.sleep(waitTime);

                long now = System.currentTimeMillis();
                synchronized (lock) {
                    if (triggerTime == -1) {
                        // No client triggered.
                        waitTime = 0;
                    } else {
                        // Recompute wait time based on last trigger time.
                        waitTime = WAIT_TIME_BEFORE_GC + triggerTime - now;
                        triggerTime = -1;
                    }
                }
            }

            if (server.hasClients()) {
                log.d("Clients connected, delaying GC...");
                synchronized (lock) {
                    if (triggerTime == -1) {
                        lock.wait(TIMEOUT);
                    }
                }
            } else {
                log.i("Triggering GC (total=", Runtime.getRuntime().totalMemory(),
                        " free=", Runtime.getRuntime().freeMemory(), ")");
                System.gc();
                log.i("GC done (total=", Runtime.getRuntime().totalMemory(),
                        " free=", Runtime.getRuntime().freeMemory(), ")");
                // Wait one minute before next GC execution.
                Thread.sleep(WAIT_TIME_AFTER_GC);
            }

            long now = System.currentTimeMillis();

            synchronized (lock) {
                if (triggerTime == -1) {
                    // No new trigger.
                    CleanUpTask.this.worker = null;
                    return false;
                } else {
                    // A new trigger arrived.
                    waitTime = WAIT_TIME_BEFORE_GC + triggerTime - now;
                    triggerTime = -1;
                    return true;
                }
            }
        }
    }
}
