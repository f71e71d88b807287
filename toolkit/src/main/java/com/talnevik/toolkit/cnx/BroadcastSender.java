package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.LightException;
import com.talnevik.toolkit.async.AbstractAsyncTask;
import com.talnevik.toolkit.async.Receiver;
import com.talnevik.toolkit.cnx.chan.MulticastChannel;
import com.talnevik.toolkit.cnx.writer.Writable;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.Closeable;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Broadcasts messages to all multicast-capable non-loopback interfaces.
 * <p>
 * Activating the loopback will also send broadcast messages to the loopback interface.
 *
 * @see BroadcastReceiver
 */
public abstract class BroadcastSender implements Closeable {

    private static final Log log = Logr.get(BroadcastSender.class);

    protected final String groupAddr;
    protected final int groupPort, magicNumber;

    // Config
    private final AtomicBoolean closed;
    /**
     * IPv4-only by default; loopback is excluded by default.
     */
    private boolean ipv4Only, sendToLoopback;
    /**
     * ttl defaults to 0. The -1 buffer size keeps the Disconnection default.
     */
    private int ttl, sendBufferSize;

    public BroadcastSender(String groupAddr, int groupPort, int magicNumber) {
        this.groupAddr = groupAddr;
        this.groupPort = groupPort;
        this.magicNumber = magicNumber;
        this.closed = new AtomicBoolean(false);
        this.ipv4Only = true;
        this.sendToLoopback = false;
        this.sendBufferSize = -1;
    }

    /**
     * Sets if only {@link java.net.Inet4Address} should be used
     *
     * @param ipv4Only Only {@link java.net.Inet4Address} should be used
     */
    public void setIpv4Only(boolean ipv4Only) {
        this.ipv4Only = ipv4Only;
    }

    /**
     * Sets if the local loopback interface should be included during sendings
     *
     * @param sendToLoopback Loopback interface should be included
     */
    public void setSendToLoopback(boolean sendToLoopback) {
        this.sendToLoopback = sendToLoopback;
    }

    /**
     * Sets the time to live attribute of the multicast connections
     *
     * @param ttl TTL attribute value
     */
    public void setTimeToLive(int ttl) {
        this.ttl = ttl;
    }

    /**
     * Sets the send buffer size (a non-positive size will keep the default value)
     *
     * @param sendBufferSize Send buffer size
     */
    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    /* Requests */

    /**
     * Asks for network presence
     */
    public void send() {
        try {
            // Browse interfaces
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            boolean sent = false;
            while (networkInterfaces.hasMoreElements()) {
                // Select usable Addresses
                NetworkInterface ni = networkInterfaces.nextElement();
                boolean interfaceSent = send(ni);
                // send(ni) is evaluated before the OR so every interface is tried. Writing sent ||
                // send(ni) would stop after the first success.
                sent = interfaceSent || sent;
            }
            // Also reached when no interface exists or none qualifies. closeWithError then fires
            // onClose at most once.
            if (!sent) { // Unable to send networks packets: something is very wrong!
                closeWithError(new LightException("Failed to send broadcast messages."));
            }
        } catch (IOException e) {
            log.error("Error accessing network interfaces.", e);
            closeWithError(e);
        }
    }

    private boolean send(NetworkInterface ni) {
        boolean sent = false;
        Disconnection disconnection = null;
        try {
            if (useNetworkInterface(ni)) {
                // Browse Addresses
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // Filter address type
                    if (!ipv4Only || address instanceof Inet4Address) {
                        // The channel is created lazily, only for an interface with a matching
                        // address. There is one per interface, always closed in finally.
                        if (disconnection == null) {
                            disconnection = buildWriteOnlyMulticast(ni, ttl, magicNumber);
                            disconnection.connect();
                        }
                        // Send announce message
                        disconnection.write(
                                buildMessage(address),
                                new InetSocketAddress(InetAddress.getByName(groupAddr), groupPort));
                        sent = true;
                    }
                }
            }
        } catch (IOException e) {
            // An error on one interface ends it only. sent stays true if an earlier address
            // already went out.
            log.e("Error sending broadcast message on: ", ni, e);
        } finally {
            Close.close(disconnection);
        }
        return sent;
    }

    /**
     * Asks for network presence
     */
    public void delayedSend(int sendTimes, long delay, long sendPeriod, ScheduledExecutorService executor) {
        SendTask task = new SendTask(sendTimes, sendPeriod, executor);
        if (delay > 0) {
            executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        } else {
            executor.execute(task);
        }
    }

    /**
     * Closes the broadcast after a delay
     */
    public void delayedClose(long delay, ScheduledExecutorService executor) {
        executor.schedule(new CloseTask(), delay, TimeUnit.MILLISECONDS);
    }

    /* Network */

    protected boolean useNetworkInterface(NetworkInterface ni) throws SocketException {
        // Unlike the receiver, this does not check whether the interface is up or has addresses.
        return ni.isLoopback() ?
                sendToLoopback :
                ni.supportsMulticast();
    }

    protected Disconnection buildWriteOnlyMulticast(NetworkInterface ni, int ttl, int magicNumber) throws IOException {
        // Source channel on random port
        MulticastChannel channel = new MulticastChannel(ni, null, 0);
        channel.setTimeToLive(ttl);
        // Disconnection for sending
        if (sendBufferSize > 0) {
            return new Disconnection(channel, magicNumber, sendBufferSize);
        } else {
            return new Disconnection(channel, magicNumber);
        }
    }

    /* Abstract */

    protected abstract Writable buildMessage(InetAddress address);

    protected abstract void onClose(Throwable error);

    /* Cleanup */

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + groupAddr + "]";
    }

    private void closeWithError(Throwable error) {
        // Shared with close(): compareAndSet makes onClose run only once, whichever path comes
        // first.
        if (closed.compareAndSet(false, true)) {
            onClose(error);
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            onClose(null);
        }
    }

    /* Helper classes */

    private class SendTask extends AbstractAsyncTask<Void> {

        private int sendTimes;
        private final long sendPeriod;
        private final ScheduledExecutorService executor;

        public SendTask(int sendTimes, long sendPeriod, ScheduledExecutorService executor) {
            super(null);
            this.sendTimes = sendTimes;
            this.sendPeriod = sendPeriod;
            this.executor = executor;
        }

        @Override
        protected void doExecute(Receiver<Void> receiver) {
            // Send unless closed, then reschedule while sendings remain
            if (!closed.get()) {
                send();
                // sendTimes = 3 with period P sends at delay, delay + P and delay + 2P. A value of
                // 1 or less sends once. Closing, including by a failed send(), stops further runs.
                if (--sendTimes > 0) {
                    executor.schedule(this, sendPeriod, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private class CloseTask extends AbstractAsyncTask<Void> {

        public CloseTask() {
            super(null);
        }

        @Override
        protected void doExecute(Receiver<Void> receiver) {
            BroadcastSender.this.close();
        }
    }
}
