package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.AbstractWorker;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.chan.MulticastChannel;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Multicast listener that will, according to the provided {@link BroadcastReceiverHelper}, activate all valid
 * multicast interfaces, and react to any change in available network interfaces.
 * Network interfaces will be checked / reactivated by default in the 30s - 30min range.
 * <p>
 * This receiver uses a local <i>test port</i> to ensure that listening ports are still valid.
 */
public class BroadcastReceiver extends AbstractWorker {

    private static final Log log = Logr.get(BroadcastReceiver.class);

    /**
     * Default minimum wait period between network checks: 30s
     */
    private static final int DEFAULT_MIN_WAIT_TIME = 30 * 1000;

    /**
     * Default maximum wait period between network checks: 30m
     */
    private static final int DEFAULT_MAX_WAIT_TIME = 30 * 60 * 1000;

    /**
     * Default local test port
     */
    private static final int DEFAULT_TEST_PORT = 65535;

    /**
     * Default local test timeout: 1s
     */
    private static final int DEFAULT_TEST_TIMEOUT = 1000;

    private final String groupAddr;
    private final int port, magicNumber;
    private final BroadcastReceiverHelper helper;
    /**
     * Keyed by interface name, so each interface has at most one live connection. A connection is
     * removed when its test fails, then rebuilt on the same pass.
     */
    private final Map<String, CnxWrapper> connections;
    /**
     * One buffer is reused for every test. It needs at least 8 bytes for the token, and its state
     * is reset before each send and each receive.
     */
    private final ByteBuffer testBuffer;

    // Config
    private boolean listenOnLoopback;
    private int testPort, testTimeout;
    private int minPeriod, maxPeriod;
    // Waiting period
    private int waitTime;

    public BroadcastReceiver(String groupAddr, int port, int magicNumber, BroadcastReceiverHelper helper) {
        super(groupAddr + ":" + port);
        // Config
        this.groupAddr = groupAddr;
        this.port = port;
        this.magicNumber = magicNumber;
        this.helper = helper;
        // Init
        this.connections = new HashMap<>();
        this.testBuffer = ByteBuffer.allocate(16);
        // Defaults
        this.listenOnLoopback = false;
        this.testPort = DEFAULT_TEST_PORT;
        this.testTimeout = DEFAULT_TEST_TIMEOUT;
        this.minPeriod = DEFAULT_MIN_WAIT_TIME;
        this.maxPeriod = DEFAULT_MAX_WAIT_TIME;
    }

    /**
     * Define if local multicasting is enabled
     *
     * @param listenOnLoopback Local multicasting is enabled
     */
    public void setListenOnLoopback(boolean listenOnLoopback) {
        this.listenOnLoopback = listenOnLoopback;
    }

    /**
     * Sets the time in milliseconds between consecutive network checks
     *
     * @param minPeriod Minimum check period
     * @param maxPeriod Maximum check period
     */
    public void setNetworkCheckPeriods(int minPeriod, int maxPeriod) {
        this.minPeriod = minPeriod;
        this.maxPeriod = maxPeriod;
    }

    /**
     * Sets the local test port for new multicast connections
     *
     * @param testPort Local test port
     */
    public void setTestPort(int testPort) {
        this.testPort = testPort;
    }

    /**
     * Sets the local test timeout
     *
     * @param testTimeout Local test timeout in milliseconds
     */
    public void setTestTimeout(int testTimeout) {
        this.testTimeout = testTimeout;
    }

    /* Working thread */

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        // Each start begins with the shortest period, whatever the previous run had reached.
        this.waitTime = minPeriod;
    }

    /**
     * Check the network periodically
     *
     * @return True
     * @throws Exception on any error and stops the working thread
     */
    @Override
    protected boolean doWork() throws Exception {
        // Browse interfaces
        if (log.isD()) {
            log.d("Checking network interfaces...");
        }
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                // Select usable interfaces
                if (useNetworkInterface(ni)) {
                    String niName = ni.getName();
                    // Check connection
                    CnxWrapper cnx = connections.get(niName);
                    if (cnx == null) { // New interface
                        createConnection(ni, niName);
                    } else if (!validateConnection(cnx, niName)) { // Replace broken multicast
                        // Recreate immediately
                        createConnection(ni, niName);
                        // Reset wait time
                        waitTime = minPeriod;
                    }
                }
            }
        } catch (SocketException e) {
            log.e("Failed to inspect network interfaces.", e);
        }
        // Wait for new event
        if (log.isD()) {
            log.d("Waiting ", waitTime, "ms...");
        }
        Thread.sleep(waitTime);
        // Incremental wait time
        waitTime = Math.min(waitTime * 2, maxPeriod);
        return true;
    }

    private boolean useNetworkInterface(NetworkInterface ni) {
        try {
            // Loopback is used only when enabled. Any other interface must be up, support
            // multicast and have at least one address.
            return ni.isLoopback() ? // Loopback
                    listenOnLoopback :
                    // Real network interface
                    ni.isUp() && ni.supportsMulticast() &&
                            !ni.getInterfaceAddresses().isEmpty();
        } catch (SocketException e) {
            log.e("Failed to inspect network interface: ", ni, e);
            return false;
        }
    }

    private boolean validateConnection(CnxWrapper cnx, String niName) {
        try {
            cnx.testConnection(testBuffer);
            if (log.isD()) {
                log.d("Connection up: ", cnx.connection);
            }
            return true;
        } catch (IOException e) { // Connection is broken, recreate
            log.w("Connection lost: ", cnx.connection, " (", e, ")");
            // Remove before close to ensure that the connection will be recreated
            // even if the onDisconnect callback is broken
            connections.remove(niName);
            Close.close(cnx);
            return false;
        }
    }

    private void createConnection(NetworkInterface ni, String niName) {
        log.i("Listening on ", ni.getName(), " (", ni.getDisplayName(), ")");
        CnxWrapper cnx = null;
        try {
            DisconnectedMessageHandler handler = helper.buildMessageHandler(ni);
            // The group name is resolved again for each new connection.
            InetAddress groupAddress = InetAddress.getByName(groupAddr);
            // Create
            cnx = new CnxWrapper(toString() + "-" + ni.getName(),
                    ni, groupAddress, port,
                    testPort, testTimeout, handler, magicNumber);
            // Connect
            cnx.connect(helper);
            // Register interface
            connections.put(niName, cnx);
        } catch (IOException e) {
            log.e("Failed to create multicast connection.", e);
            // cnx is still null here if the handler, the address or the wrapper could not be
            // built.
            Close.close(cnx);
        }
    }

    /* Clean up */

    @Override
    protected void onStop() {
        // All connections are closed before the map is emptied, so none is left open.
        Close.close(connections.values());
        connections.clear();
        super.onStop();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + groupAddr + ":" + port + "]";
    }

    /* Helper structs */

    private static class CnxWrapper implements Closeable {

        private final SocketAddress testAddr;
        /**
         * The test channel joins the same group on the test port. It checks that multicast
         * reception still works on this interface.
         */
        private final MulticastChannel testChan;
        private final MulticastConnection connection;

        public CnxWrapper(String name, NetworkInterface ni, InetAddress groupAddr, int port,
                          int testPort, int testTimeout, DisconnectedMessageHandler handler, int magicNumber)
                throws IOException {
            // Test socket
            this.testAddr = new InetSocketAddress(groupAddr, testPort);
            this.testChan = buildTestChannel(ni, groupAddr, testPort, testTimeout);
            // Connection (without listener)
            this.connection = new MulticastConnection(name,
                    ni, groupAddr, port, handler, magicNumber, ConnectionMode.READ);
        }

        private MulticastChannel buildTestChannel(NetworkInterface ni, InetAddress groupAddr, int port, int testTimeout)
                throws IOException {
            MulticastChannel channel = new MulticastChannel(ni, groupAddr, port);
            // With a TTL of 0, test datagrams stay on the local host and never reach other peers.
            channel.setTimeToLive(0);
            // Bounds each receive in testConnection, so a missing echo does not hold up the
            // worker.
            channel.setReadTimeout(testTimeout);
            return channel;
        }

        private void connect(BroadcastReceiverHelper helper) throws IOException {
            // The test channel opens first. If it fails, the main connection is never started.
            testChan.open();
            connection.connect(helper.getListener(connection));
        }

        private void testConnection(ByteBuffer testBuffer) throws IOException {
            // Send test message
            long testToken = System.nanoTime();
            testBuffer.clear();
            testBuffer.putLong(testToken);
            testBuffer.flip();
            testChan.send(testBuffer, testAddr);
            // Wait for APPROPRIATE response
            do { // We may get other messages => ignore, not an error
                testBuffer.clear();
                testChan.receive(testBuffer);
                testBuffer.flip();
            } while (testBuffer.remaining() != 8 || testBuffer.getLong() != testToken);
            // If we get there: all good!
        }

        @Override
        public void close() {
            // Closes both channels; the test channel comes first.
            Close.close(new Closeable[]{testChan, connection});
        }
    }
}
