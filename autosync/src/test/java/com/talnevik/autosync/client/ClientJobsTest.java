/*
 * Drives the client library through SyncManager against a fresh TestEnv server for each test,
 * covering discovery, login, persistence, full sync, restore, cancellation and remote directory
 * browsing. Asynchronous calls report to WaiterImpl receivers. await bounds each wait by WAIT and
 * turns a failure into an assertion that carries the receiver's error. login must run before any
 * job that needs the server, since it sets the password and tests the connection. rule then
 * registers a mirror rule on the logged-in server.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.SyncMode;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.TestEnv;
import com.talnevik.autosync.client.fs.Dir;
import com.talnevik.autosync.client.fs.RemoteDirWalker;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.server.ClientStatus;
import com.talnevik.toolkit.async.Cancellable;
import com.talnevik.toolkit.async.WaiterImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The client library's jobs through SyncManager, as the app calls it, against an in-process server.
 */
class ClientJobsTest {

    /**
     * Milliseconds allowed for any single asynchronous step.
     */
    static final long WAIT = 20000;

    @TempDir
    Path dir;

    /**
     * Executor for the SyncManager calls that take one; it is shut down after each test.
     */
    private final ScheduledExecutorService exec = Executors.newScheduledThreadPool(4);
    private TestEnv env;
    private SyncManager mgr;

    @BeforeEach
    void start() throws Exception {
        env = new TestEnv(dir).start();
        mgr = TestEnv.client(dir.resolve("clt"), new EventDispatcher());
    }

    @AfterEach
    void stop() {
        env.close();
        exec.shutdownNow();
    }

    /**
     * Fails with the receiver's error if it doesn't finish within WAIT; otherwise returns its
     * result.
     */
    static <R, P> R await(WaiterImpl<R, P> w) throws InterruptedException {
        assertTrue(w.await(WAIT), "failed: " + w.getError());
        return w.get();
    }

    /** C2 then C3: the descriptor by address, the password set and the connection tested. */
    private ServerDescriptor login(boolean tls) throws Exception {
        // The descriptor must carry the id of the test server's context. The password is then set
        // with the chosen transport, and the connection is tested.
        WaiterImpl<ServerDescriptor, Void> desc = new WaiterImpl<>();
        mgr.retrieveServerDescriptor(new ConnectionInfo(new byte[]{127, 0, 0, 1}, env.port()), desc, exec);
        ServerDescriptor sd = await(desc);
        assertEquals(env.ctx.getId(), sd.getId());
        sd = mgr.updateServerPassword(sd.getId(), TestEnv.PASSWORD, tls);
        WaiterImpl<ServerDescriptor, Void> test = new WaiterImpl<>();
        mgr.testConnection(sd, test, exec);
        await(test);
        // Read back from the manager, so the result holds what the test connection stored, such as
        // the client id that loginPlainAndTls expects to be non-zero.
        return mgr.getServer(sd.getId());
    }

    private SyncRule rule(ServerDescriptor sd, Path local) throws Exception {
        // Created first, so the rule's local folder exists. The remote folder photos ends up under
        // the client's root, users/phone/photos.
        Files.createDirectories(local);
        SyncRule rule = new SyncRule(mgr.newRuleId(), 1, "photos", sd.getId(), local.toString(), "photos",
                SyncMode.MIRROR, true, true, false, new String[0]);
        mgr.setRule(rule);
        return rule;
    }

    /**
     * Records every progress report and marks a cancellation before passing it on, so tests can
     * read both after await returns.
     */
    private static class Progress extends WaiterImpl<Void, SyncProgress> {
        final List<SyncProgress> seen = new ArrayList<>();
        boolean cancelled;

        @Override
        public synchronized void onProgress(SyncProgress p) {
            seen.add(p);
        }

        @Override
        public void onCancelled() {
            cancelled = true;
            super.onCancelled();
        }
    }

    private void sync(SyncRule rule) throws InterruptedException {
        Progress p = new Progress();
        mgr.fullSync(rule.id, p);
        await(p);
    }

    @Test
    void discoveryFindsTheServerThenRefreshesTheKnownOne() throws Exception {
        // Discovery must list the test server, and resolving that id again must refresh the
        // already known server.
        WaiterImpl<Map<UUID, ServerDescriptor>, Void> all = new WaiterImpl<>();
        mgr.resolveServers(null, "wifi", all, exec, false);
        assertTrue(await(all).containsKey(env.ctx.getId()));

        WaiterImpl<ServerDescriptor, Void> one = new WaiterImpl<>();
        mgr.resolveServer(env.ctx.getId(), "wifi", one, exec, true);
        assertEquals(env.ctx.getId(), await(one).getId());
    }

    @Test
    void tlsOnlyServerIsDiscovered() throws Exception {
        // The default server is stopped and replaced by one in its own subfolder whose plain port
        // is -1. The test expects that server to be found with no plain address and marked for
        // TLS.
        env.close();
        TestEnv tlsOnly = new TestEnv(dir.resolve("tls"));
        tlsOnly.cfg.listenPort = -1;
        env = tlsOnly.start();
        WaiterImpl<Map<UUID, ServerDescriptor>, Void> all = new WaiterImpl<>();
        mgr.resolveServers(null, "wifi", all, exec, false);
        ServerDescriptor sd = await(all).get(env.ctx.getId());
        assertNotNull(sd);
        assertNull(sd.getAddress().toSocketAddress(false));
        assertTrue(sd.shouldUseTLS());
    }

    @Test
    void loginPlainAndTls() throws Exception {
        ServerDescriptor sd = login(false);
        assertNotEquals(0, sd.getClientId());
        sd = mgr.updateServerPassword(sd.getId(), TestEnv.PASSWORD, true);
        WaiterImpl<ServerDescriptor, Void> test = new WaiterImpl<>();
        mgr.testConnection(sd, test, exec);
        await(test);
    }

    @Test
    void wrongPasswordIsReportedAsALoginRefusal() throws Exception {
        ServerDescriptor sd = login(false);
        sd = mgr.updateServerPassword(sd.getId(), "wrong", false);
        WaiterImpl<ServerDescriptor, Void> test = new WaiterImpl<>();
        mgr.testConnection(sd, test, exec);
        // A wrong password must fail the waiter with a ProtocolException carrying LOGIN_NAK. A
        // timeout leaves no error, so it fails the check below.
        assertFalse(test.await(WAIT));
        ProtocolException e = assertInstanceOf(ProtocolException.class, test.getError());
        assertEquals(Errors.LOGIN_NAK, e.getCode());

        // The same waiter is reset and reused to show that the correct password works again.
        test.reset();
        mgr.testConnection(mgr.updateServerPassword(sd.getId(), TestEnv.PASSWORD, false), test, exec);
        await(test);
    }

    @Test
    void failedClientUpdateKeepsTheClient() throws Exception {
        ClientStatus c = env.ctx.createClient("phone", (short) 1);
        // The client is kept in a file named by its id in hex with .clt, under the save dir.
        // Replacing that file with a directory makes the update fail.
        Path clt = env.cfg.saveDir.resolve(Long.toHexString(c.id) + ".clt");
        Files.delete(clt);
        Files.createDirectory(clt);
        assertThrows(IOException.class, () -> env.ctx.updateClient(c, (short) 2));
        // After the failed update, the context must still hand back the very same client object.
        assertSame(c, env.ctx.getClient(c.id));
    }

    @Test
    void serversAndRulesAreKeptUnderSaveDir() throws Exception {
        ServerDescriptor sd = login(false);
        SyncRule rule = rule(sd, dir.resolve("photos"));
        // The stored sync time 1234 is what a second manager on the same save dir must read back.
        mgr.setSyncTime(rule.id, 1234L);

        SyncManager again = TestEnv.client(dir.resolve("clt"), new EventDispatcher());
        assertEquals(sd.getClientId(), again.getServer(sd.getId()).getClientId());
        assertEquals(1234L, again.getRule(rule.id).getLastSyncTime());
        assertEquals(1, again.getRulesForServer(sd.getId(), true).size());

        // Deleting the server must also drop its rules, so a third manager loading the same folder
        // finds neither.
        again.deleteServer(sd.getId());
        SyncManager third = TestEnv.client(dir.resolve("clt"), new EventDispatcher());
        assertNull(third.getServer(sd.getId()));
        assertTrue(third.getRules(null).isEmpty());
    }

    @Test
    void fullSyncThenRestore() throws Exception {
        ServerDescriptor sd = login(false);
        Path local = dir.resolve("photos");
        SyncRule rule = rule(sd, local);
        Files.createDirectories(local.resolve("sub"));
        Files.writeString(local.resolve("a.txt"), "hello");
        // A 5-byte text file and a 300,000-byte file in a subfolder, mirrored on the server under
        // users/phone/photos.
        Files.write(local.resolve("sub/big.bin"), new byte[300_000]);

        Progress p = new Progress();
        mgr.fullSync(rule.id, p);
        await(p);
        assertFalse(p.seen.isEmpty());
        Path remote = dir.resolve("users/phone/photos");
        assertEquals("hello", Files.readString(remote.resolve("a.txt")));
        assertEquals(300_000, Files.size(remote.resolve("sub/big.bin")));
        // A finished full sync must record a positive last sync time.
        assertTrue(mgr.getRule(rule.id).getLastSyncTime() > 0);

        // Restoring must bring the deleted local file back from the server.
        Files.delete(local.resolve("a.txt"));
        Progress r = new Progress();
        mgr.restore(rule.id, r);
        await(r);
        assertEquals("hello", Files.readString(local.resolve("a.txt")));
    }

    @Test
    void sameSizeEditIsSynced() throws Exception {
        ServerDescriptor sd = login(false);
        Path local = dir.resolve("photos");
        SyncRule rule = rule(sd, local);
        Path a = local.resolve("a.txt");
        Files.writeString(a, "hello");
        sync(rule);
        // The new content has the same five-byte length, and the modified time is moved 60,000 ms
        // ahead, so only the time and the content tell the two versions apart.
        Files.writeString(a, "HELLO");
        Files.setLastModifiedTime(a, FileTime.fromMillis(Files.getLastModifiedTime(a).toMillis() + 60_000));
        sync(rule);
        assertEquals("HELLO", Files.readString(dir.resolve("users/phone/photos/a.txt")));
    }

    @Test
    void unknownRuleIsReportedToTheReceiver() throws Exception {
        Progress p = new Progress();
        // An unknown rule id gives back the dummy cancellable and fails the receiver with an error
        // instead of throwing.
        assertSame(Cancellable.DUMMY, mgr.fullSync(12345L, p));
        assertFalse(p.await(WAIT));
        assertNotNull(p.getError());
    }

    @Test
    void syncCanBeCancelled() throws Exception {
        ServerDescriptor sd = login(false);
        Path local = dir.resolve("photos");
        SyncRule rule = rule(sd, local);
        // Twenty 1,000,000-byte files keep the sync busy, so the immediate cancel lands while it
        // runs. The receiver must then finish and report the cancel.
        for (int i = 0; i < 20; i++) Files.write(local.resolve("f" + i), new byte[1_000_000]);
        Progress p = new Progress();
        mgr.fullSync(rule.id, p).cancel();
        assertTrue(p.await(WAIT));
        assertTrue(p.cancelled);
    }

    @Test
    void userDirsAndDirTree() throws Exception {
        ServerDescriptor sd = login(false);
        WaiterImpl<Map<String, String>, Void> dirs = new WaiterImpl<>();
        mgr.retrieveUserDirectories(sd, dirs, exec);
        // The default root is the {client_name} pattern from TestEnv, filled with phone.
        assertEquals(dir.resolve("users/phone").toString(), await(dirs).get("defaultRoot"));

        Files.createDirectories(dir.resolve("tree/a/b"));
        // Walks the server's directory tree from the tree folder. The top lists only a, and moving
        // down to index 0 lists b.
        RemoteDirWalker walker = new RemoteDirWalker(sd, mgr, dir.resolve("tree").toString(), false, exec);
        WaiterImpl<Dir, Void> top = new WaiterImpl<>();
        walker.init(top);
        assertArrayEquals(new String[]{"a"}, await(top).dirs);
        WaiterImpl<Dir, Void> down = new WaiterImpl<>();
        walker.moveDown(0, down);
        Dir a = await(down);
        assertTrue(a.path.endsWith("a"), a.path);
        assertArrayEquals(new String[]{"b"}, a.dirs);
    }

    @Test
    void listenersAreToldOfRuleChanges() throws Exception {
        EventDispatcher dispatcher = new EventDispatcher();
        SyncManager app = TestEnv.client(dir.resolve("app"), dispatcher);
        List<String> rules = new ArrayList<>();
        SyncListener listener = new DefaultSyncListener() {
            @Override
            public void onRule(String ruleName) {
                rules.add(ruleName);
            }
        };
        // The listener hears about the rule set after it is added. After it is removed, deleting
        // the rule adds nothing.
        app.addListener(listener);
        SyncRule rule = new SyncRule(app.newRuleId(), 1, "docs", UUID.randomUUID(), dir.toString(), "docs",
                SyncMode.MIRROR, true, true, false, new String[0]);
        app.setRule(rule);
        assertEquals(List.of("docs"), rules);
        app.removeListener(listener);
        app.deleteRule(rule.id);
        assertEquals(List.of("docs"), rules);
    }
}
