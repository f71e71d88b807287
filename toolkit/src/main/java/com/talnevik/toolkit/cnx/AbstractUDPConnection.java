package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.AbstractWorker;
import com.talnevik.toolkit.LightException;
import com.talnevik.toolkit.cnx.reader.AbstractReader;
import com.talnevik.toolkit.cnx.writer.AsyncWriter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs up to two workers, a reader and a writer. The listener hears onDisconnect once the last of
 * them stops.
 */
public abstract class AbstractUDPConnection implements Connection, WorkerListener {
    /**
     * Used by {@link #close()} to close connection
     */
    private static final Exception CLOSED = new LightException("Connection closed");

    protected final String name;
    protected AbstractReader reader;
    protected AsyncWriter writer;

    /**
     * Holds -1 before connect, then the number of workers still running.
     */
    private final AtomicInteger workers;
    /**
     * Keeps the first error only. CLOSED marks a plain close().
     */
    private final AtomicReference<Throwable> error;
    private ConnectionListener listener;

    protected AbstractUDPConnection(final String name) {
        this.name = name;
        // -1 means not yet connected. doConnect replaces it, so a second connect throws.
        this.workers = new AtomicInteger(-1);
        this.error = new AtomicReference<>();
    }

    /**
     * Open the underlying channel.
     *
     * @throws IOException Failed to open the channel
     */
    protected abstract void openChannel() throws IOException;

    /**
     * Close the underlying channel safely
     */
    protected abstract void closeChannel();

    // --- Connection interface ---

    /*
     * If succeeded, open the channel and start workers, writer first, then reader.
     */
    @Override
    public void connect() throws IOException {
        doConnect(null);
    }

    /**
     * Set the listener for the onDisconnect() event
     */
    @Override
    public void connect(final ConnectionListener listener) {
        try {
            doConnect(listener);
        } catch (final IOException e) {
            // Only reachable with a null listener; with a listener, an open failure goes to
            // onDisconnect instead.
            throw new RuntimeException(e);
        }
    }

    private void doConnect(final ConnectionListener listener) throws IOException {
        // Counts the non-null workers, so c is 0, 1 or 2.
        int c = 0;
        if (reader != null) {
            c++;
        }

        if (writer != null) {
            c++;
        }

        // detect duplicate connect
        if (!workers.compareAndSet(-1, c)) {
            throw new IllegalStateException(this + " already connected.");
        }

        // Set before opening so the failure path below can notify it.
        this.listener = listener;

        try {
            // must open the channel first, or it will close workers accidentaly.
            openChannel();
        } catch (final Exception e) {
            // if channel opening failed, worker listeners won't be invoked, thus, the connection
            // won't be closed safely.
            workers.set(0);

            // workers is now 0, not -1, so calling connect again on this instance throws
            // IllegalStateException.
            if (listener != null) {
                listener.onDisconnect(e);
                this.listener = null;
                return;
            } else { // elsewise, nothing else to do other than throw out the exception
                throw e;
            }
        }

        startWorker(writer);
        startWorker(reader);
    }

    /**
     * Null workers are skipped. The same applies to stopWorker.
     */
    private void startWorker(final AbstractWorker worker) {
        if (worker != null) {
            worker.start();
        }
    }

    private void stopWorker(final AbstractWorker worker, final boolean await) {
        if (worker != null) {
            worker.stop(await);
        }
    }

    /**
     * Set error to {@link #CLOSED} only if it has no error, then close the channel and stop the workers.
     */
    @Override
    public void close() {
        doClose(null, false);
    }

    @Override
    public void close(final Throwable e, final boolean joinWorkers) {
        doClose(e, joinWorkers);
    }

    private void doClose(final Throwable e, final boolean joinWorkers) {
        // compareAndSet keeps any earlier error, so a later close cannot overwrite the first
        // failure.
        if (e == null) {
            error.compareAndSet(null, CLOSED);
        } else {
            error.compareAndSet(null, e);
        }

        // Because the underlying channel isn't always closed when the connection is closed, it
        // must be closed manually
        closeChannel();

        // If there are no workers, the connection can be closed directly
        if (reader == null && writer == null) {
            // With no workers, onDisconnect gets e itself, so a plain close() passes null rather
            // than CLOSED.
            if (listener != null) {
                listener.onDisconnect(e); // use e directly
                listener = null;
            }
        } else {
            // The listener is then notified from onWorkerStop when the last worker stops.
            stopWorker(reader, joinWorkers);
            stopWorker(writer, joinWorkers);
        }
    }

    // --- WorkerListener interface ---

    @Override
    public void onWorkerStart(final AbstractWorker worker) {
        // ignore
    }

    // A connection is considered closed when both reader and writer are stopped, so call the
    // listener onDisconnect() after both workers are stopped.
    @Override
    public void onWorkerStop(final AbstractWorker worker, Throwable ex) {
        // error
        if (ex != null) {
            error.compareAndSet(null, ex);
        }

        // closeChannel can run several times per close, from doClose and from each worker, so
        // implementations must tolerate repeated calls.
        closeChannel();

        // Check if both workers are stopped, and notify the connection has closed by workers.
        // This is because one of the workers has stopped, which causes the closing of the
        // underlying channel, thus the other worker must be stopped.
        if (workers.decrementAndGet() == 0) {
            // With a single worker, its first stop already brings the count to 0.
            if (listener != null) {
                // If close() is called, CLOSED will be set to error, and it won't leak to
                // onDisconnect().
                ex = error.getAndSet(null);
                // error is cleared and CLOSED maps to null, so the listener sees only a real
                // failure.
                if (ex == CLOSED) {
                    ex = null;
                }
                listener.onDisconnect(ex);
                // Cleared so onDisconnect is delivered once.
                listener = null;
            }
        } else {
            // ensure the other worker can also be stopped
            if (worker == reader) {
                stopWorker(writer, false);
            } else {
                stopWorker(reader, false);
            }
        }
    }

    @Override
    public String toString() {
        // Also used in the "already connected" message.
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
