/*
 * Runs a subclass's doWork repeatedly on a dedicated thread, created in the constructor, until
 * doWork returns false or the worker is stopped. An atomic status moves from INITIAL to STARTED on
 * start and to STOPPED on stop, so start succeeds at most once and a stopped worker cannot be
 * restarted. On the worker thread, onStart runs first, then the loop, then one of onDone,
 * onInterrupt or onError, and finally onStop. Stop interrupts the thread to break blocking calls,
 * but only while the interruptible flag is set; the flag is shared with tryInterrupt under
 * interruptLock.
 */
package com.talnevik.toolkit;

import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 常驻后台线程的实现示例
 */
public abstract class AbstractWorker implements Runnable {
    private static enum Status {
        INITIAL,
        STARTED,
        STOPPED
    }

    private static final Log log = Logr.get(AbstractWorker.class);

    private final String name;
    private final Thread thread;
    /**
     * Shared between the threads calling start and stop and the worker thread; compareAndSet and
     * getAndSet make each transition happen exactly once even when calls race.
     */
    private final AtomicReference<Status> status;
    private final Object interruptLock;
    /**
     * Read and written only while holding interruptLock.
     */
    private boolean interruptible;

    public AbstractWorker(String name) {
        this.name = name;
        thread = new Thread(this, name);
        status = new AtomicReference<>(Status.INITIAL);
        interruptLock = new Object();
        interruptible = true;
    }

    /**
     * Runs on the worker thread once per loop round; returning false ends the loop through onDone,
     * while throwing skips onDone and goes to onInterrupt or onError.
     */
    protected abstract boolean doWork() throws Exception;

    public String getName() {
        return name;
    }

    public boolean start() {
        if (status.compareAndSet(Status.INITIAL, Status.STARTED)) {
            thread.start();
            // A stop that lands between the compareAndSet and thread.start interrupts a thread
            // that is not alive yet, which need not have any effect, so the interrupt is repeated
            // once the thread is running.
            if (status.get() == Status.STOPPED) {
                tryInterrupt();
            }
            return true;
        } else {
            return false;
        }
    }

    public void stop(boolean join) {
        // Only a STARTED worker is interrupted; stopping from INITIAL just marks it STOPPED, so a
        // later start returns false and the thread never runs.
        if (status.getAndSet(Status.STOPPED) == Status.STARTED) {
            // interrupt this thread so that blocking operations can be stopped
            tryInterrupt();
        }

        if (join) {
            // A thread joining itself would wait forever, so a stop called from the worker thread,
            // for example from a hook, only logs.
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException exc) {
                    log.w(Thread.currentThread(), " interrupted while stopping ", this);
                    // Restores the caller's interrupt flag so code further up still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            } else {
                log.w(Thread.currentThread(), " trying to join itself while stopping ", this);
            }
        }
    }

    public boolean isCurrentThread() {
        return thread == Thread.currentThread();
    }

    public final void run() {
        try {
            onStart();
            // doWork is called before the status is checked, so a round already in progress
            // finishes even after stop unless the interrupt aborts it.
            while (doWork() && (status.get() == Status.STARTED)) {
                // keep working until doWork() is done or the worker is stopped
            }
            onDone();
        } catch (InterruptedException exc) {
            onInterrupt(exc);
        } catch (Throwable exc) {
            onError(exc);
        } finally {
            onStop();
        }
    }

    protected void onStart() throws Exception {
        log.i(this, " started.");
    }

    protected void onDone() throws Exception {
        // noop
    }

    protected void onInterrupt(Throwable exc) {
        if (log.isD()) {
            log.d(this, " interrupted by: ", exc);
        } else {
            log.i(this, " interrupted.");
        }
    }

    protected void onError(Throwable exc) {
        log.e(this, " error: ", exc);
    }

    protected void onStop() {
        log.i(this, " stopped.");
    }

    /**
     * The flag change and the clearing happen under the same lock as tryInterrupt, so no interrupt
     * can arrive in between. Thread.interrupted clears the flag of the calling thread, so the call
     * only affects the worker when made from doWork or a hook.
     */
    protected void setInterruptible(boolean interruptible) {
        synchronized (interruptLock) {
            this.interruptible = interruptible;
            if (!interruptible) {
                Thread.interrupted(); // clear interrupt flag
            }
        }
    }

    private void tryInterrupt() {
        synchronized (interruptLock) {
            if (interruptible) {
                thread.interrupt();
            }
        }
    }

    public String toString() {
        return new StringBuilder(64)
                .append(getClass().getSimpleName()).append('[')
                .append(name).append(']').toString();
    }
}
