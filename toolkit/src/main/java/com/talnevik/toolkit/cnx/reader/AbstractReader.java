package com.talnevik.toolkit.cnx.reader;

import com.talnevik.toolkit.AbstractWorker;
import com.talnevik.toolkit.cnx.WorkerListener;

import java.nio.channels.ClosedChannelException;

public abstract class AbstractReader extends AbstractWorker {

    private final WorkerListener listener;

    private Throwable error;

    public AbstractReader(String name, WorkerListener listener) {
        super(name);
        this.listener = listener;
        this.error = null;
    }

    @Override
    public boolean start() {
        // The listener hears of the start before super.start(). Every failed start is matched by
        // exactly one onWorkerStop, with the exception or with null. An error from an earlier run
        // is forgotten.
        error = null;
        listener.onWorkerStart(this);
        boolean r;
        try {
            r = super.start();

        } catch (Exception e) {
            listener.onWorkerStop(this, e);
            return false;
        }
        if (!r) {
            listener.onWorkerStop(this, null);
        }
        return r;
    }

    @Override
    protected void onError(Throwable e) {

        // ClosedChannelException se trata como interrupcion, ya que este
        // error es esperado si se cierra el canal en otro thread
        if (e instanceof ClosedChannelException) {
            onInterrupt(e);

        } else {
            super.onError(e);
            // Kept for onStop. A ClosedChannelException leaves it null, so a close from another
            // thread is reported as a clean stop.
            error = e;
        }
    }

    @Override
    protected void onStop() {

        // No propagar interrupciones durante el listener.stop
        setInterruptible(false);

        super.onStop();
        listener.onWorkerStop(this, error);
    }
}
