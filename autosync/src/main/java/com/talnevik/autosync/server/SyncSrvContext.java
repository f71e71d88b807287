/*
 * Holds the server's shared state: its persisted identity and password, the known clients, their
 * sync rules keyed by client and rule id, and the per-user directory templates. The constructor
 * creates the save directory, then loads the server status, the clients with their rules, and the
 * user directories, in that order. Load failures are only logged, so the server still starts.
 * Identity, client and rule state is guarded by this object's monitor, while the user directory
 * map uses its own lock. Status objects are replaced with new instances rather than changed, and
 * persistence calls run outside the lock.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.RulePersistence;
import com.talnevik.autosync.ServerSecret;
import com.talnevik.autosync.SlaveStatusPersistence;
import com.talnevik.autosync.StatusPersistence;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.SyncSlaveStatus;
import com.talnevik.autosync.SyncStatus;
import com.talnevik.autosync.UserDirs;
import com.talnevik.autosync.server.cfg.ServerConfig;
import com.talnevik.toolkit.IP;
import com.talnevik.toolkit.IdGen;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SyncSrvContext {
    private static final Log log = Logr.get(SyncSrvContext.class);
    private static final String USER_NAME_VAR = "{user_name}";
    private static final String USER_HOME_VAR = "{user_home}";
    private static final String CLIENT_NAME_VAR = "{client_name}";

    private final File saveDir;
    private final String tempFileSuffix;
    private final String backupFileTag;
    private final Map<String, String> userDirs;
    private final IdGen idGen;
    private final Map<Long, ClientStatus> clients;
    private final Map<RuleId, SyncRule> rules;
    private ServerStatus srvStatus;

    public SyncSrvContext(ServerConfig config) throws IOException {
        this.saveDir = config.saveDir.toFile();
        this.tempFileSuffix = config.tempFileSuffix;
        this.backupFileTag = config.backupFileTag;
        this.userDirs = new HashMap<>();
        this.idGen = new IdGen();
        this.clients = new HashMap<>();
        this.rules = new HashMap<>();

        log.i("Save dir: ", this.saveDir.getAbsolutePath());
        this.saveDir.mkdirs();
        this.loadServerStatus();
        this.loadClientStatuses();
        this.initUserDirs(config.user.getDirs());
    }

    /**
     * A missing or unreadable status file yields a fresh status with a random id, which is used in
     * memory until a call that saves the status.
     */
    private void loadServerStatus() {
        ServerStatus status = null;
        try {
            status = ServerPersistence.loadStatus(this.saveDir);
        } catch (IOException e) {
            log.e("Failed to load persisted data!", e);
        }
        if (status == null) {
            status = new ServerStatus(UUID.randomUUID(), null);
        }
        log.i("Server id: ", status.serverId);
        synchronized (this) {
            this.srvStatus = status;
        }
    }

    /**
     * One IOException ends the loop, so clients and rules read before the failure stay loaded and
     * the rest are skipped.
     */
    private void loadClientStatuses() {
        try {
            ClientStatus[] clientStatuses = ServerPersistence.loadClients(this.saveDir);
            for (ClientStatus client : clientStatuses) {
                SyncRule[] persistedRules =
                    RulePersistence.loadRules(ServerPersistence.getClientDir(this.saveDir, client.id));
                synchronized (this) {
                    this.clients.put(client.id, client);
                    for (int i = 0; i < persistedRules.length; i++) {
                        SyncRule rule = persistedRules[i];
                        SyncSrvContext.RuleId ruleId = new SyncSrvContext.RuleId(client.id, rule.id);
                        this.rules.put(ruleId, rule);
                    }
                }
            }
        } catch (IOException e) {
            log.e("Failed to load persisted data!", e);
        }
    }

    /**
     * A null path maps to the user's home directory, and the entry is dropped when that is also
     * unknown. {user_home} and {user_name} are replaced only when the matching property exists,
     * and {client_name} is left in place for getUserDirs and toAbsolutePath. For example, with
     * user.name "ana", "/srv/{user_name}/{client_name}" is stored as "/srv/ana/{client_name}".
     * Relative results are resolved against the working directory.
     */
    private void initUserDirs(Map<String, Path> userDirs) {
        String userHome = System.getProperty("user.home");
        if (userHome == null) {
            log.w("User's home directory is unknown!");
        }
        String userName = System.getProperty("user.name");
        if (userName == null) {
            log.w("User's name is unknown!");
        }

        for (Map.Entry<String, Path> entry : userDirs.entrySet()) {
            String dir;

            Path p = entry.getValue();
            if (p == null) {
                dir = userHome;
            } else {
                dir = p.toString();
                if (userHome != null) {
                    dir = dir.replace(USER_HOME_VAR, userHome);
                }
                if (userName != null) {
                    dir = dir.replace(USER_NAME_VAR, userName);
                }
            }

            if (dir != null) {
                dir = Paths.get(dir).toAbsolutePath().toString();
                log.i(entry.getKey(), " dir: ", dir);
                this.userDirs.put(entry.getKey(), dir);
            }
        }
    }

    public File getSaveDir() {
        return this.saveDir;
    }

    public String getTempFileSuffix() {
        return this.tempFileSuffix;
    }

    public String getBackupFileTag() {
        return backupFileTag;
    }

    public UUID getId() {
        synchronized (this) {
            return this.srvStatus.serverId;
        }
    }

    /**
     * The new id is visible in memory before the save, and it stays in memory even if the save
     * throws.
     */
    public void setId(UUID id) throws IOException {
        ServerStatus cur, status;
        synchronized (this) {
            cur = this.srvStatus;
            status = new ServerStatus(id, cur.password, cur.hostname, cur.ip, cur.port, cur.tlsPort);
            this.srvStatus = status;
        }

        log.i("Server id: ", id);

        ServerPersistence.saveStatus(this.saveDir, status);
    }

    /**
     * The LAN address is looked up lazily while the lock is held. If the lookup fails or finds
     * nothing, ip stays null and the next call tries again.
     */
    public ServerStatus getSrvStatus() {
        synchronized (this) {
            if (this.srvStatus.ip == null) {
                this.updateIP();
            }
            return this.srvStatus;
        }
    }

    private void updateIP() {
        try {
            byte[] ip = IP.getLanIPv4();
            if (ip != null) {
                ServerStatus cur = this.srvStatus;
                this.srvStatus = new ServerStatus(cur.serverId, cur.password, cur.hostname, ip, cur.port, cur.tlsPort);
                log.i("Server status: ", this.srvStatus.getAddressString());
            }
        } catch (SocketException e) {
            log.e("Failed to get server IP.", e);
        }
    }

    /**
     * Only changes memory; the status is not saved here.
     */
    public void updateSrvStatus(String hostname, byte[] ip, int port, int tlsPort) {
        ServerStatus cur, status;
        synchronized (this) {
            cur = this.srvStatus;
            status = new ServerStatus(cur.serverId, cur.password, hostname, ip, port, tlsPort);
            this.srvStatus = status;
        }

        log.i("Server status: ", status.getAddressString());
    }

    public SyncRule getRule(long clientId, long ruleId) {
        synchronized (this) {
            return this.rules.get(new RuleId(clientId, ruleId));
        }
    }

    /**
     * A failed save is only logged, and the rule stays in memory as set.
     */
    public void setRule(long clientId, SyncRule rule) {
        if (rule == null) {
            return;
        }

        synchronized (this) {
            this.rules.put(new RuleId(clientId, rule.id), rule);
        }

        log.i("Rule updated: ", rule);

        try {
            File dir = ServerPersistence.getClientDir(this.saveDir, clientId);
            RulePersistence.saveRule(dir, rule);
        } catch (IOException e) {
            log.e("Failed to save rule: ", rule, e);
        }
    }

    /**
     * Returns null when loading throws; any other result comes from StatusPersistence as it is.
     */
    public SyncStatus getStatus(long clientId, long ruleId) {
        try {
            File dir = ServerPersistence.getClientDir(this.saveDir, clientId);
            return StatusPersistence.loadStatus(dir, ruleId);
        } catch (IOException e) {
            log.e("Failed to load status: ", ruleId, " for client: ", clientId, e);
            return null;
        }
    }

    public void setStatus(long clientId, SyncStatus status) {
        try {
            File dir = ServerPersistence.getClientDir(this.saveDir, clientId);
            StatusPersistence.saveStatus(dir, status.ruleId, status);
        } catch (IOException e) {
            log.e("Failed to save status: ", status, " for client: ", clientId, e);
        }
    }

    /**
     * Id 0 is treated as no client and returns null without a lookup.
     */
    public ClientStatus getClient(long id) {
        if (id == 0L) {
            return null;
        }

        synchronized (this) {
            return this.clients.get(id);
        }
    }

    public ClientStatus createClient(String name, short version) throws IOException {
        long id = this.idGen.generate();
        ClientStatus client = new ClientStatus(id, name, version);
        storeClient(client);
        return client;
    }

    private void storeClient(ClientStatus client) throws IOException {
        // The client is visible in memory before it is saved. If the save fails the client it
        // replaced is put back, or it is removed if it is new, and the exception is rethrown.
        ClientStatus old;
        synchronized (this) {
            old = this.clients.put(client.id, client);
        }

        try {
            ServerPersistence.saveClient(this.saveDir, client);
        } catch (IOException e) {
            log.e("Failed to save client status: ", client, e);
            synchronized (this) {
                if (old != null) {
                    this.clients.put(client.id, old);
                } else {
                    this.clients.remove(client.id);
                }
            }
            throw e;
        }
    }

    /**
     * Keeps the client's id and name and replaces only the version, and storeClient then swaps it
     * in for the entry with the same id.
     */
    public ClientStatus updateClient(ClientStatus client, short version) throws IOException {
        ClientStatus update = new ClientStatus(client.id, client.name, version);
        storeClient(update);
        return update;
    }

    public ServerSecret getPassword() {
        synchronized (this) {
            return this.srvStatus.password;
        }
    }

    /**
     * The secret is derived from the password together with the current server id. It is saved
     * outside the lock, and if building or saving throws, the exception reaches the caller.
     */
    public ServerSecret setPassword(String password) throws Exception {
        ServerStatus cur, status;
        synchronized (this) {
            cur = this.srvStatus;
            ServerSecret secret = ServerSecret.buildFrom(password, this.srvStatus.serverId);
            status = new ServerStatus(cur.serverId, secret, cur.hostname, cur.ip, cur.port, cur.tlsPort);
            this.srvStatus = status;
        }
        log.i("Password set.");

        ServerPersistence.saveStatus(this.saveDir, status);

        return status.password;
    }

    /**
     * Returns a new map on each call, with {client_name} filled in, so callers may change it
     * freely.
     */
    public Map<String, String> getUserDirs(String clientName) {
        synchronized (this.userDirs) {
            HashMap<String, String> dirs = new HashMap<>();
            for (Map.Entry<String, String> entry : this.userDirs.entrySet()) {
                String dir = entry.getValue().replace(CLIENT_NAME_VAR, clientName);
                dirs.put(entry.getKey(), dir);
            }
            return dirs;
        }
    }

    /**
     * Absolute paths are returned unchanged. A relative path goes under the DEFAULT_ROOT directory
     * when one is set: root "/data/{client_name}", path "docs" and client "lap" give
     * "/data/lap/docs". Without such a root, it is resolved against the working directory.
     */
    public String toAbsolutePath(String path, String clientName) {
        Path p = Paths.get(path);
        if (p.isAbsolute()) {
            return path;
        }

        synchronized (this.userDirs) {
            String root = this.userDirs.get(UserDirs.DEFAULT_ROOT);
            if (root != null) {
                root = root.replace(CLIENT_NAME_VAR, clientName);
                return Paths.get(root, path).toAbsolutePath().toString();
            } else {
                return p.toAbsolutePath().toString();
            }
        }
    }

    /**
     * Returns null when loading throws.
     */
    public SyncSlaveStatus loadSlaveStatus(long clientId, long ruleId) {
        File dir = ServerPersistence.getClientDir(this.saveDir, clientId);
        try {
            return SlaveStatusPersistence.loadStatus(dir, ruleId);
        } catch (IOException e) {
            log.e("Failed to load slave status for: clientId=", clientId, " ruleId=", ruleId);
        }
        return null;
    }

    public void saveStatus(long clientId, long ruleId, SyncSlaveStatus status) {
        File dir = ServerPersistence.getClientDir(this.saveDir, clientId);
        try {
            SlaveStatusPersistence.saveStatus(dir, ruleId, status);
        } catch (IOException e) {
            log.e("Failed to save slave status for: clientId=", clientId, " ruleId=", ruleId);
        }
    }

    /**
     * A copy is returned so callers can iterate while rules are added or removed.
     */
    public List<RuleId> getRuleIds() {
        synchronized (this) {
            return new ArrayList<>(this.rules.keySet());
        }
    }

    /**
     * The rule leaves memory first, then its slave status and rule files are deleted. File.delete
     * on the client directory only succeeds when the directory is empty, and its result is
     * ignored.
     */
    public void deleteRule(RuleId id) {
        synchronized (this) {
            this.rules.remove(id);
        }
        log.i("Rule deleted: ", id);

        File dir = ServerPersistence.getClientDir(this.saveDir, id.clientId);
        try {
            SlaveStatusPersistence.deleteStatus(dir, id.ruleId);
            RulePersistence.deleteRule(dir, id.ruleId);
            dir.delete();
        } catch (IOException e) {
            log.e("Failed to delete rule from persistence: ", id);
        }
    }

    /**
     * The constructor is private, so only SyncSrvContext creates keys.
     */
    public class RuleId {
        private final long clientId;
        private final long ruleId;

        private RuleId(long clientId, long ruleId) {
            this.clientId = clientId;
            this.ruleId = ruleId;
        }

        public long getClientId() {
            return clientId;
        }

        public long getRuleId() {
            return ruleId;
        }

        @Override
        public int hashCode() {
            // The sum of both ids, cast to int: (1, 2) and (2, 1) share a hash but differ under
            // equals.
            return (int)(this.clientId + this.ruleId);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RuleId that) {
                return this.clientId == that.clientId && this.ruleId == that.ruleId;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "[clientId=" + Long.toHexString(this.clientId) + " ruleId=" + Long.toHexString(this.ruleId) + "]";
        }
    }
}
