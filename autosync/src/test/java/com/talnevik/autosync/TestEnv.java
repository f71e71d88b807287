/*
 * Builds an in-process server in a given directory, on ports chosen when it starts, and
 * SyncManager clients beside it for tests. The constructor only fills the config. start creates
 * the context, gives it the fixed test password if it has none, and starts the manager, whose
 * status then yields the bound port. close stops the server only if start got as far as creating
 * it.
 */
package com.talnevik.autosync;

import com.talnevik.autosync.client.EventDispatcher;
import com.talnevik.autosync.client.SyncManager;
import com.talnevik.autosync.client.cfg.ClientConfig;
import com.talnevik.autosync.server.SyncSrvContext;
import com.talnevik.autosync.server.SyncSrvManager;
import com.talnevik.autosync.server.cfg.ServerConfig;

import java.nio.file.Path;

/**
 * An in-process server, built as ServerMain builds it, on free ports and a temporary save dir,
 * and the client library's SyncManager beside it.
 */
public class TestEnv implements AutoCloseable {

    public static final String PASSWORD = "secret";

    public final ServerConfig cfg = new ServerConfig();
    public SyncSrvContext ctx;
    public SyncSrvManager srv;

    public TestEnv(Path dir) {
        cfg.saveDir = dir.resolve("srv");
        // Port 0 lets each run bind a free port, and port() reads back the one taken.
        cfg.listenPort = 0;
        cfg.tlsListenPort = 0;
        cfg.hostname = "testhost";
        cfg.headless = true;
        cfg.broadcast.listenOnLoopback = true;
        // The {client_name} part is filled per client, so the client named phone gets users/phone,
        // which the tests check.
        cfg.user.defaultRootDir = dir.resolve("users/{client_name}");
    }

    public TestEnv start() throws Exception {
        ctx = new SyncSrvContext(cfg);
        // A password the context already holds is kept.
        if (ctx.getPassword() == null) ctx.setPassword(PASSWORD);
        srv = new SyncSrvManager(cfg, ctx);
        srv.start();
        return this;
    }

    public int port() {
        return srv.getServerStatus().port;
    }

    public static SyncManager client(Path saveDir, EventDispatcher dispatcher) throws Exception {
        ClientConfig cc = new ClientConfig();
        cc.clientName = "phone";
        cc.saveDir = saveDir.toString();
        cc.broadcast.sendToLoopback = true;
        cc.broadcast.ttl = 0;
        cc.serverResolutionTimeout = 1500;
        cc.fastServerResolutionTimeout = 1500;
        cc.serverResolutionQueryDelay = 300;
        SyncManager mgr = new SyncManager(cc, dispatcher);
        mgr.init();
        return mgr;
    }

    @Override
    public void close() {
        if (srv != null) srv.stop();
    }
}
