/*
 * Builds the server's network side from the configuration: an optional plain listener, an optional
 * TLS listener using the stored password as pre-shared key, a resolution replier that advertises
 * the server id, hostname and both ports, and an optional admin server. The constructor publishes
 * the chosen hostname, LAN address and actual ports to the shared context. start and stop run the
 * components in a fixed order. Either sync server stopping triggers stop for the whole manager.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.ServerSecret;
import com.talnevik.autosync.server.admin.AdminServer;
import com.talnevik.autosync.server.cfg.ServerConfig;
import com.talnevik.toolkit.IP;
import com.talnevik.toolkit.Str;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptor;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptorImpl;
import com.talnevik.toolkit.cnx.ServerListener;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;
import com.talnevik.toolkit.sec.cnx.PSKCnxAcceptor;
import com.talnevik.toolkit.sec.cnx.PSKProvider;
import com.talnevik.toolkit.sec.cnx.chan.TLSVersion;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SyncSrvManager {
    private static final Log log = Logr.get(SyncSrvManager.class);
    private final SyncSrvContext ctx;
    private final SyncServer server, tlsServer;
    private final ServerResolutionReplier resolutionReplier;
    private final AdminServer adminServer;

    public SyncSrvManager(ServerConfig cfg, SyncSrvContext ctx) throws IOException {
        this.ctx = ctx;

        int port, tlsPort;
        // A negative port disables that listener and is advertised as 0, which clients take as
        // absent. Port 0 is accepted.
        if (cfg.listenPort >= 0) {
            this.server = buildServer(cfg, ctx, cfg.listenPort, false, null);
            port = this.server.getPort();
        } else {
            this.server = null;
            port = 0;
        }

        if (cfg.tlsListenPort >= 0) {
            // The secret held by the context at construction time is passed in, and a later
            // setPassword produces a new secret object.
            this.tlsServer = buildServer(cfg, ctx, cfg.tlsListenPort, true, ctx.getPassword());
            tlsPort = this.tlsServer.getPort();
        } else {
            this.tlsServer = null;
            tlsPort = 0;
        }

        // The hostname comes from the configuration, then the HOSTNAME and COMPUTERNAME
        // environment variables, then the canonical local host name. "PC" is used if all of these
        // fail.
        String hostname = this.resolveHostName(cfg);
        hostname = this.extendHostName(hostname, cfg);
        this.resolutionReplier = new ServerResolutionReplier(ctx.getId(), hostname, port, tlsPort);
        this.resolutionReplier.setListenOnLoopback(cfg.broadcast.listenOnLoopback);

        if (cfg.admin.enableServer) {
            this.adminServer = AdminServer.build(ctx, cfg.admin.listenPort, cfg.admin.loopbackOnly);
        } else {
            this.adminServer = null;
        }

        // The LAN lookup may give null, in which case SyncSrvContext.getSrvStatus retries it on
        // demand.
        ctx.updateSrvStatus(hostname, IP.getLanIPv4(), port, tlsPort);
    }

    private String resolveHostName(ServerConfig cfg) {
        String hostname = Str.trim(cfg.hostname);
        if (Str.notEmpty(hostname)) {
            return hostname;
        }

        hostname = System.getenv("HOSTNAME");
        if (Str.notEmpty(hostname)) {
            return hostname;
        }

        hostname = System.getenv("COMPUTERNAME");
        if (Str.notEmpty(hostname)) {
            return hostname;
        }

        try {
            log.w("Hostname not set, trying to resolve it from network.");
            InetAddress host = InetAddress.getLocalHost();
            hostname = host.getCanonicalHostName();
            return hostname;
        } catch (UnknownHostException e) {
            log.e("Failed to get hostname!", e);
        }

        return "PC";
    }

    /**
     * Appends the running user only when a main user is configured and differs from it, ignoring
     * case. For example, host "desk", main user "ana" and running user "bob" give "desk (bob)".
     */
    private String extendHostName(String hostname, ServerConfig cfg) {
        if (cfg.mainUserName != null) {
            String userName = System.getProperty("user.name");
            if (!cfg.mainUserName.equalsIgnoreCase(userName)) {
                hostname += " (" + userName + ")";
            }
        }
        return hostname;
    }

    private SyncServer buildServer(ServerConfig cfg, SyncSrvContext ctx, int port, boolean useTLS, ServerSecret pwd)
        throws IOException {
        BlockingCnxAcceptor acceptor;
        if (useTLS) {
            acceptor = this.buildTLSAcceptor(pwd, TLSVersion.TLS_12_13);
        } else {
            acceptor = new BlockingCnxAcceptorImpl();
        }

        // When a configured non-zero port can't be opened and stopIfPortUnavailable is off, the
        // acceptor retries on port 0, and getPort then reports whichever port it got. A failure on
        // port 0, or a failure of the retry, propagates.
        try {
            acceptor.open(port);
        } catch (IOException e) {
            if (port > 0 && !cfg.stopIfPortUnavailable) {
                log.w("Failed to open port: ", port , e);
                acceptor.open(0);
            } else {
                throw e;
            }
        }

        return new SyncServer(ctx, acceptor, new ServerStopListener());
    }

    private PSKCnxAcceptor buildTLSAcceptor(ServerSecret secret, TLSVersion tlsVersion) throws IOException {
        PSKProvider keyProvider = ConnectionFactory.buildKeyProvider(secret);
        return new PSKCnxAcceptor(keyProvider, tlsVersion);
    }

    /**
     * Returns -1 when the admin server is disabled.
     */
    public int getAdminPort() {
        return this.adminServer != null ? this.adminServer.getPort() : -1;
    }

    public ServerStatus getServerStatus() {
        return this.ctx.getSrvStatus();
    }

    public void start() {
        if (this.server != null) {
            this.server.start();
        }
        if (this.tlsServer != null) {
            this.tlsServer.start();
        }
        this.resolutionReplier.start();
        if (this.adminServer != null) {
            this.adminServer.start();
        }
    }

    /**
     * The replier stops first, so the server is no longer advertised while its listeners close.
     */
    public void stop() {
        log.i("Stopping...");
        if (this.resolutionReplier != null) {
            this.resolutionReplier.stop();
        }
        if (this.server != null) {
            this.server.stop(false);
        }
        if (this.tlsServer != null) {
            this.tlsServer.stop(false);
        }
        if (this.adminServer != null) {
            this.adminServer.stop(false);
        }
        log.i("Stopped.");
    }

    /**
     * Any stop of a sync server, with or without an error, shuts down every component, including
     * the other listener.
     */
    private class ServerStopListener implements ServerListener {
        @Override
        public void onStop(Throwable e) {
            SyncSrvManager.this.stop();
        }
    }
}
