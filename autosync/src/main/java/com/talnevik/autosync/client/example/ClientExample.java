/*
 * Builds a client config, starts the manager and then runs these steps in order, each blocking on
 * a WaiterImpl: resolve servers, pick one, set its password, test the login, register a rule and
 * run a full sync. The executor is shut down however the run ends.
 */
package com.talnevik.autosync.client.example;

import com.talnevik.autosync.SyncMode;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.client.EventDispatcher;
import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.autosync.client.SyncManager;
import com.talnevik.autosync.client.SyncProgress;
import com.talnevik.autosync.client.cfg.ClientConfig;
import com.talnevik.toolkit.async.WaiterImpl;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Example of the client library, as a phone app uses it: finds a server on this host, sets the
 * password, tests the connection, then syncs a folder to the server.
 * <p>
 * Arguments: password, folder to sync, and optionally the client's save dir (default: client-data).
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        ClientConfig cfg = new ClientConfig();
        cfg.clientName = "example";
        // At least two arguments are required: args[0] is the password and args[1] the folder.
        cfg.saveDir = args.length > 2 ? args[2] : "client-data";
        // the server runs on this host
        cfg.broadcast.sendToLoopback = true;
        cfg.broadcast.ttl = 0;
        // Two threads, passed to resolveServers and testConnection.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        SyncManager mgr = new SyncManager(cfg, new EventDispatcher());
        mgr.init();
        try {
            WaiterImpl<Map<UUID, ServerDescriptor>, Void> found = new WaiterImpl<>();
            mgr.resolveServers(null, null, found, executor, false);
            // Ends the run when waiting fails or when no server came back.
            if (!found.await() || found.get() == null || found.get().isEmpty()) {
                System.out.println("No server found. " + found.getError());
                return;
            }
            // Takes whatever entry the map's iterator yields first, so with several servers the
            // choice is not fixed by this code.
            ServerDescriptor srv = found.get().values().iterator().next();
            System.out.println("Found: " + srv);

            // The descriptor returned here replaces the one found, and is used from now on.
            srv = mgr.updateServerPassword(srv.getId(), args[0], false);
            WaiterImpl<ServerDescriptor, Void> test = new WaiterImpl<>();
            mgr.testConnection(srv, test, executor);
            // A failed login is only printed, and the run still goes on to the sync.
            System.out.println(test.await() ? "Logged in as client " + Long.toHexString(mgr.getServer(srv.getId()).getClientId())
                    : "Login failed: " + test.getError());

            File folder = new File(args[1]).getAbsoluteFile();
            // Rule version 1, MIRROR mode, no excluded names; the server-side directory is just
            // the folder's last name element, while the folder's absolute path is passed as well.
            SyncRule rule = new SyncRule(mgr.newRuleId(), 1, folder.getName(), srv.getId(), folder.getPath(),
                    folder.getName(), SyncMode.MIRROR, true, true, false, new String[0]);
            mgr.setRule(rule);
            // The anonymous subclass overrides onProgress to print done/total and the current file
            // for each report.
            WaiterImpl<Void, SyncProgress> sync = new WaiterImpl<>() {
                @Override
                public void onProgress(SyncProgress p) {
                    System.out.println("Progress: " + p.getDone() + "/" + p.getTotal() + " " + p.getCurrentFile());
                }
            };
            mgr.fullSync(rule.id, sync);
            System.out.println(sync.await() ? "Synced " + folder + " to the server's " + rule.serverDir
                    : "Sync failed: " + sync.getError());
        } finally {
            // In finally, so the threads stop on the early return and on any exception too.
            executor.shutdownNow();
        }
    }
}
