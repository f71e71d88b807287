/*
 * A worker whose doWork step accepts one TCP channel from a BlockingCnxAcceptor and hands it to
 * onNewConnection. Stopping closes the acceptor; with BlockingCnxAcceptorImpl, a blocked accept
 * then fails with ClosedChannelException and doWork returns false. onStop passes the last
 * non-interrupt error recorded by onError to the ServerListener, or null when none was recorded.
 */
package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.AbstractWorker;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;

/**
 * TCP/TLS server
 */
public abstract class AbstractServer extends AbstractWorker {
    private static final Log log = Logr.get(AbstractServer.class);

    private final BlockingCnxAcceptor serverChan;
    private final ServerListener listener;

    private Throwable error;

    public AbstractServer(final String name, final BlockingCnxAcceptor serverChan, final ServerListener listener) {
        super(name);
        this.serverChan = serverChan;
        this.listener = listener;
        this.error = null;
    }

    public int getPort() {
        return serverChan.getLocalPort();
    }

    public boolean isTLS() {
        return serverChan.isTLS();
    }

    @Override
    protected void onError(final Throwable t) {
        // A channel close caused by an interrupt is routed to onInterrupt and is not stored, so it
        // never reaches the listener as an error.
        if (t instanceof ClosedByInterruptException) {
            onInterrupt(t);
        } else {
            super.onError(t);
            error = t;
        }
    }

    @Override
    public void stop(final boolean force) {
        // The acceptor is closed before the worker is stopped, so a thread waiting in accept
        // returns instead of waiting for the next client.
        Close.close(serverChan);
        super.stop(force);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ensure the acceptor is closed before notifying the listener
        Close.close(serverChan);
        if (listener != null) {
            listener.onStop(error);
        }
    }

    @Override
    protected boolean doWork() throws Exception {
        final TCPChannel chan;
        try {
            chan = serverChan.accept();
        } catch (final ClosedChannelException ex) {
            return false;
        }

        try {
            onNewConnection(chan);
        } catch (final Throwable t) {
            // Any other failure is logged and its channel is closed, and the method still returns
            // true, just as it does after a successful connection.
            log.e("Failed to create client connection.", t);
            Close.close(chan);

            // abort the server
            if (t instanceof InterruptedException || (t instanceof ClosedByInterruptException)) {
                throw t;
            }
        }
        return true;
    }

    protected abstract void onNewConnection(final TCPChannel chan) throws Exception;
}
