package com.talnevik.autosync.client;

import com.talnevik.autosync.SyncMode;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.TestEnv;
import com.talnevik.toolkit.async.WaiterImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

class ClientJobsTest {

    @TempDir
    Path dir;

    private final ExecutorService exec = Executors.newCachedThreadPool();

    @Test
    void descriptorLoginAndFullSync() throws Exception {
        try (TestEnv env = new TestEnv(dir).start()) {
            SyncManager mgr = TestEnv.client(dir.resolve("clt"), new EventDispatcher());

            WaiterImpl<ServerDescriptor, Void> desc = new WaiterImpl<>();
            mgr.retrieveServerDescriptor(new ConnectionInfo(new byte[]{127, 0, 0, 1}, env.port()), desc, exec);
            assertTrue(desc.await(10000), String.valueOf(desc.getError()));
            ServerDescriptor sd = desc.get();
            assertEquals(env.ctx.getId(), sd.getId());

            sd = mgr.updateServerPassword(sd.getId(), TestEnv.PASSWORD, false);
            WaiterImpl<ServerDescriptor, Void> test = new WaiterImpl<>();
            mgr.testConnection(sd, test, exec);
            assertTrue(test.await(10000), String.valueOf(test.getError()));

            Path local = dir.resolve("photos");
            Files.createDirectories(local.resolve("sub"));
            Files.writeString(local.resolve("a.txt"), "hello");
            Files.write(local.resolve("sub/big.bin"), new byte[200_000]);
            SyncRule rule = new SyncRule(mgr.newRuleId(), 1, "photos", sd.getId(), local.toString(), "photos",
                    SyncMode.MIRROR, true, true, false, new String[0]);
            mgr.setRule(rule);
            WaiterImpl<Void, SyncProgress> sync = new WaiterImpl<>();
            mgr.fullSync(rule.id, sync);
            assertTrue(sync.await(20000), String.valueOf(sync.getError()));
            Path remote = dir.resolve("users/phone/photos");
            assertEquals("hello", Files.readString(remote.resolve("a.txt")));
            assertEquals(200_000, Files.size(remote.resolve("sub/big.bin")));
        }
    }
}
