/*
 * Keeps the client's server descriptors (keyed by UUID) and sync rules (keyed by long id) in
 * memory, loads them from the save directory in init and writes each change back to that
 * directory. Changes update the maps under the instance monitor, then save to disk and notify the
 * dispatcher; a failed save is logged rather than thrown. Sync and restore look up the rule and
 * its server under the same lock and start a task that reports to the caller's receiver. Server
 * discovery and connection checks go to resolver and task objects built with this manager. Both
 * maps start empty, so init must run before any lookup can succeed.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.FSStorageHelper;
import com.talnevik.autosync.RulePersistence;
import com.talnevik.autosync.ServerSecret;
import com.talnevik.autosync.StatusPersistence;
import com.talnevik.autosync.StorageHelper;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.SyncStatus;
import com.talnevik.autosync.client.cfg.ClientConfig;
import com.talnevik.autosync.client.fs.UserDirsTask;
import com.talnevik.autosync.client.resolver.ServerResolver;
import com.talnevik.autosync.client.restore.RestoreTask;
import com.talnevik.toolkit.IdGen;
import com.talnevik.toolkit.async.Cancellable;
import com.talnevik.toolkit.async.PReceiver;
import com.talnevik.toolkit.async.Receiver;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class SyncManager {

    private static final Log log = Logr.get(SyncManager.class);

    private final ClientConfig cfg;
    private final EventDispatcher dispatcher;
    private final File saveDir;
    private final IdGen ruleIdGen;
    /**
     * Guarded by the instance monitor. Each update path stores whatever ServerDescriptor.update
     * returns under the same id.
     */
    private final Map<UUID,ServerDescriptor> servers;
    /**
     * Guarded by the instance monitor. Unlike servers, setSyncTime changes a stored rule in place
     * rather than replacing it.
     */
    private final Map<Long,SyncRule> rules;

    public SyncManager(ClientConfig cfg, EventDispatcher dispatcher) {
        this.cfg = cfg;
        this.dispatcher = dispatcher;
        this.saveDir = new File(cfg.saveDir);
        // The boolean result is ignored, so a directory that already exists is not treated as an
        // error.
        this.saveDir.mkdirs();
        this.ruleIdGen = new IdGen();
        this.servers = new HashMap<UUID, ServerDescriptor>();
        this.rules = new HashMap<Long, SyncRule>();
    }

    /**
     * Adds loaded entries without clearing the maps first, so a second call merges with what is
     * already held. A later entry with a duplicate id overwrites an earlier one.
     */
    public void init() throws IOException {
        synchronized (this) {
            for (ServerDescriptor srv : ServerDescPersistence.loadServers(saveDir)) {
                servers.put(srv.getId(), srv);
            }
            for (SyncRule rule : RulePersistence.loadRules(saveDir)) {
                rules.put(rule.id, rule);
            }
        }
    }

    public String getClientName() {
        return cfg.clientName;
    }

    public String getTempFileSuffix() {
        return cfg.tempFileSuffix;
    }

    public void addListener(SyncListener listener) {
        dispatcher.addListener(listener);
    }

    public void removeListener(SyncListener listener) {
        dispatcher.removeListener(listener);
    }

    /**
     * In fast mode the resolver uses the fast timeout and sends one query. Otherwise it uses the
     * configured timeout and query count. The delay between queries always comes from the config.
     */
    public void resolveServers(Set<UUID> ids, String ssid, Receiver<Map<UUID, ServerDescriptor>> recv,
            ScheduledExecutorService executor, boolean fastMode) {
        ServerResolver.Mode mode = getResolutionMode(ids);
        ServerResolver resolver = new ServerResolver(this, ssid, ids, mode);
        resolver.setIpv4Only(cfg.broadcast.ipv4Only);
        resolver.setSendToLoopback(cfg.broadcast.sendToLoopback);
        resolver.setTimeToLive(cfg.broadcast.ttl);
        long timeout;
        int queryCount;
        if (fastMode) {
            timeout = cfg.fastServerResolutionTimeout;
            queryCount = 1;
        } else {
            timeout = cfg.serverResolutionTimeout;
            queryCount = cfg.serverResolutionQueryCount;
        }
        resolver.send(recv, timeout, queryCount, cfg.serverResolutionQueryDelay, executor);
    }

    /**
     * With no ids, DUAL is used. Otherwise the mode follows the lowest protocol version among the
     * servers that are known; unknown ids are skipped. For example, known versions 1 and 2 give a
     * minimum of 1, so UDP is used. If no id is known, proto stays at Integer.MAX_VALUE and TCP is
     * chosen.
     */
    private ServerResolver.Mode getResolutionMode(Set<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return ServerResolver.Mode.DUAL;
        }
        int proto = Integer.MAX_VALUE;
        for (UUID id : ids) {
            ServerDescriptor srv = getServer(id);
            if (srv == null) continue;
            proto = Math.min(proto, srv.getProtocolVersion());
        }
        if (proto == 1) return ServerResolver.Mode.UDP;
        return ServerResolver.Mode.TCP;
    }

    /**
     * Runs the multi-server resolution for one id. The adapter passes on only that id's entry,
     * which is null when the id is missing from the result map.
     */
    public void resolveServer(UUID id, String ssid, Receiver<ServerDescriptor> recv,
            ScheduledExecutorService executor, boolean fastMode) {
        ServerResolverAdapter adapter = new ServerResolverAdapter(id, recv);
        resolveServers(Collections.singleton(id), ssid, adapter, executor, fastMode);
    }

    public void retrieveServerDescriptor(ConnectionInfo cnx, PReceiver<Void, ServerDescriptor> receiver,
            Executor executor) {
        GetServerDescriptorTask task = new GetServerDescriptorTask(cnx, this, executor);
        task.execute(receiver);
    }

    public void testConnection(ServerDescriptor srv, PReceiver<Void, ServerDescriptor> receiver,
            Executor executor) {
        ConnectionTestTask task = new ConnectionTestTask(srv, this, executor);
        task.execute(receiver);
    }

    public void retrieveUserDirectories(ServerDescriptor srv, PReceiver<Void, Map<String, String>> receiver,
            Executor executor) {
        UserDirsTask task = new UserDirsTask(srv, this, executor);
        task.execute(receiver);
    }

    /**
     * A null status makes SyncTask run a full sync. A missing rule or server, or an exception from
     * execute, goes to receiver.onError, and Cancellable.DUMMY is returned in place of a task.
     * task.execute runs while the monitor is held, so other synchronized manager calls wait while
     * the connection is set up.
     */
    public Cancellable fullSync(long ruleId, PReceiver<SyncProgress,Void> receiver) {
        synchronized (this) {
            try {
                SyncRule rule = doGetRule(ruleId);
                ServerDescriptor srv = doGetServer(rule.serverId, true);
                SyncTask task = new SyncTask(rule, srv, null, this, receiver);
                task.execute();
                return task;
            } catch (Exception e) {
                receiver.onError(e);
                return Cancellable.DUMMY;
            }
        }
    }

    /**
     * Restores through a new FSStorageHelper.
     */
    public Cancellable restore(long ruleId, PReceiver<SyncProgress,Void> receiver) {
        return restore(ruleId, new FSStorageHelper(), receiver);
    }

    public Cancellable restore(long ruleId, StorageHelper storageHelper, PReceiver<SyncProgress,Void> receiver) {
        synchronized (this) {
            try {
                SyncRule rule = doGetRule(ruleId);
                ServerDescriptor srv = doGetServer(rule.serverId, true);
                RestoreTask task = new RestoreTask(rule, srv, this, storageHelper, receiver);
                task.execute();
                return task;
            } catch (Exception e) {
                receiver.onError(e);
                return Cancellable.DUMMY;
            }
        }
    }

    /**
     * Throws when the id is unknown, whereas getServer returns null.
     */
    public synchronized SyncRule getRule(long ruleId) throws Exception {
        return doGetRule(ruleId);
    }

    private SyncRule doGetRule(long ruleId) throws Exception {
        SyncRule rule = rules.get(ruleId);
        if (rule == null) {
            log.e("Rule not found: ", ruleId);
            throw new Exception("Rule not found: " + ruleId);
        }
        return rule;
    }

    public synchronized ServerDescriptor getServer(UUID id) {
        return doGetServer(id, false);
    }

    /**
     * With required set, a missing server throws a RuntimeException. Otherwise null is returned.
     */
    private ServerDescriptor doGetServer(UUID id, boolean required) {
        ServerDescriptor srv = servers.get(id);
        if (srv == null && required) {
            log.e("Server not available: ", id);
            throw new RuntimeException("Server not available: " + id);
        }
        return srv;
    }

    /**
     * Save server descriptor.
     * @param srv new server descriptor
     */
    public void setServer(ServerDescriptor srv) {
        synchronized (this) {
            servers.put(srv.getId(), srv);
        }
        // The disk write and listener notification fall outside this method's own lock. The update
        // and init callers, though, call it while already holding the monitor, so for them these
        // steps also run locked.
        try {
            ServerDescPersistence.saveServer(saveDir, srv);
        } catch (IOException e) {
            log.e("Failed to save server descriptor: ", srv, e);
        }
        dispatcher.onServer(srv.getName());
    }

    /**
     * Returns null and changes nothing when the server is unknown.
     */
    public ServerDescriptor updateClientId(UUID serverId, long clientId) {
        synchronized (this) {
            ServerDescriptor prev = servers.get(serverId);
            if (prev == null) {
                log.w("Unknown server: ", serverId);
                return null;
            }
            ServerDescriptor updated = ServerDescriptor.update(prev, clientId);
            setServer(updated);
            return updated;
        }
    }

    /**
     * The secret is built from the password and server id before the lock is taken. If that fails,
     * the error is logged and null is returned with the map untouched.
     */
    public ServerDescriptor updateServerPassword(UUID serverId, String pwd, boolean tls) {
        ServerSecret newSecret;
        try {
            newSecret = ServerSecret.buildFrom(pwd, serverId);
        } catch (Exception e) {
            log.e("Failed to hash password. ", e);
            return null;
        }
        synchronized (this) {
            ServerDescriptor prev = servers.get(serverId);
            if (prev == null) {
                log.w("Unknown server: ", serverId);
                return null;
            }
            ServerDescriptor updated = ServerDescriptor.update(prev, newSecret, tls);
            setServer(updated);
            return updated;
        }
    }

    public ServerDescriptor updateServerName(UUID serverId, String name) {
        synchronized (this) {
            ServerDescriptor prev = servers.get(serverId);
            if (prev == null) {
                log.w("Unknown server: ", serverId);
                return null;
            }
            ServerDescriptor updated = ServerDescriptor.update(prev, name);
            setServer(updated);
            return updated;
        }
    }

    public ServerDescriptor updateConnectionType(UUID serverId, boolean tls) {
        synchronized (this) {
            ServerDescriptor prev = servers.get(serverId);
            if (prev == null) {
                log.w("Unknown server: ", serverId);
                return null;
            }
            // Reuses the existing secret and changes only the TLS flag.
            ServerDescriptor updated = ServerDescriptor.update(prev, prev.getPassword(), tls);
            setServer(updated);
            return updated;
        }
    }

    /**
     * Creates a new descriptor when the id is unknown, so this can register a server for the first
     * time. Each call records the current time in the descriptor.
     */
    public ServerDescriptor updateServerAddress(UUID serverId, ServerAddress address, short proto) {
        synchronized (this) {
            ServerDescriptor prev = servers.get(serverId);
            ServerDescriptor updated;
            if (prev != null) {
                updated = ServerDescriptor.update(prev, address, proto, System.currentTimeMillis());
            } else {
                // TLS is chosen only when there is no plain port. For example, port 0 with tlsPort
                // 8443 gives true, and port 8080 with tlsPort 8443 gives false.
                boolean useTLS = (address.port <= 0 && address.tlsPort > 0);
                // A new server is named after its host until updateServerName is called.
                String name = address.host;
                updated = new ServerDescriptor(serverId, address, proto, System.currentTimeMillis(),
                        0L, null, useTLS, false, name);
            }
            setServer(updated);
            return updated;
        }
    }

    /**
     * Removes the descriptor and its file and notifies listeners only if a descriptor was present.
     * It then deletes every rule of that server, disabled rules included. getRulesForServer
     * returns a fresh list, so deleteRule removing entries from the map does not disturb this
     * loop.
     */
    public void deleteServer(UUID id) {
        synchronized (this) {
            ServerDescriptor srv = servers.remove(id);
            ServerDescPersistence.deleteServer(saveDir, id);
            if (srv != null) dispatcher.onServer(srv.getName());
            for (SyncRule rule : getRulesForServer(id, false)) {
                deleteRule(rule.id);
            }
        }
    }

    public long newRuleId() {
        return ruleIdGen.generate();
    }

    /**
     * A null rule is ignored. A rule with an existing id replaces the stored one.
     */
    public void setRule(SyncRule rule) {
        if (rule == null) return;
        synchronized (this) {
            rules.put(rule.id, rule);
        }
        try {
            RulePersistence.saveRule(saveDir, rule);
        } catch (IOException e) {
            log.e("Failed to save rule: ", rule, e);
        }
        dispatcher.onRule(rule.name);
    }

    /**
     * Returns null without saving or notifying when the rule id is unknown.
     */
    public SyncRule setSyncTime(long ruleId, long time) {
        SyncRule rule;
        synchronized (this) {
            rule = rules.get(ruleId);
            if (rule == null) return null;
            rule.setLastSyncTime(time);
        }
        try {
            RulePersistence.saveRule(saveDir, rule);
        } catch (IOException e) {
            log.e("Failed to save rule: ", rule, e);
        }
        dispatcher.onRule(rule.name);
        return rule;
    }

    /**
     * Status is only written to disk. It is not kept in memory, and listeners are not notified.
     */
    public void setStatus(long ruleId, SyncStatus status) {
        try {
            StatusPersistence.saveStatus(saveDir, ruleId, status);
        } catch (IOException e) {
            log.e("Failed to save rule status: ", ruleId, e);
        }
    }

    /**
     * The rule leaves the map before the files are deleted. If deleting the status file fails, the
     * rule file deletion is skipped, but the notification still goes out.
     */
    public void deleteRule(long ruleId) {
        synchronized (this) {
            SyncRule rule = rules.remove(ruleId);
            if (rule == null) return;
            try {
                StatusPersistence.deleteStatus(saveDir, ruleId);
                RulePersistence.deleteRule(saveDir, ruleId);
            } catch (IOException e) {
                log.e("Failed to delete rule: ", ruleId, e);
            }
            dispatcher.onRule(rule.name);
        }
    }

    /**
     * Always returns a new list, so callers may change it. A null filter returns every rule.
     */
    public List<SyncRule> getRules(RuleFilter filter) {
        synchronized (this) {
            if (filter != null) {
                List<SyncRule> result = new ArrayList<SyncRule>(rules.size());
                for (SyncRule r : rules.values()) {
                    if (filter.accept(r)) result.add(r);
                }
                return result;
            } else {
                return new ArrayList<SyncRule>(rules.values());
            }
        }
    }

    /**
     * serverId must not be null, because equals is called on it.
     */
    public List<SyncRule> getRulesForServer(UUID serverId, boolean enabledOnly) {
        synchronized (this) {
            List<SyncRule> result = new ArrayList<SyncRule>();
            for (SyncRule r : rules.values()) {
                if (!serverId.equals(r.serverId)) continue;
                if (enabledOnly && !r.enabled) continue;
                result.add(r);
            }
            return result;
        }
    }

    /**
     * The rules parameter hides the field. The given rules are stored only while the server is not
     * yet initialized, after which the descriptor is marked initialized. On later calls the rules
     * are ignored and the current descriptor is returned.
     */
    public ServerDescriptor initServer(UUID serverId, List<SyncRule> rules) {
        synchronized (this) {
            ServerDescriptor srv = servers.get(serverId);
            if (srv == null) {
                log.w("Unknown server: ", serverId);
                return null;
            }
            ServerDescriptor updated;
            if (!srv.isInitialized()) {
                if (rules != null) {
                    for (SyncRule r : rules) {
                        setRule(r);
                    }
                }
                updated = ServerDescriptor.update(srv, true);
                setServer(updated);
            } else {
                updated = srv;
            }
            return updated;
        }
    }

    /**
     * Copies the descriptors into an array under the lock, so the result does not change when the
     * map does later.
     */
    public ServerDescriptor[] getServers() {
        ServerDescriptor[] ret;
        synchronized (this) {
            ret = servers.values().toArray(new ServerDescriptor[servers.size()]);
        }
        return ret;
    }

    /**
     * Turns the resolver's map result into the single descriptor for one server id, and passes
     * success and error through unchanged.
     */
    private static class ServerResolverAdapter implements Receiver<Map<UUID,ServerDescriptor>> {
        private final UUID serverId;
        private final Receiver<ServerDescriptor> receiver;

        private ServerResolverAdapter(UUID serverId, Receiver<ServerDescriptor> receiver) {
            this.serverId = serverId;
            this.receiver = receiver;
        }

        @Override
        public void onResult(Map<UUID, ServerDescriptor> result) {
            if (result == null) {
                receiver.onResult(null);
            } else {
                receiver.onResult(result.get(serverId));
            }
        }

        @Override
        public void onSuccess() {
            receiver.onSuccess();
        }

        @Override
        public void onError(Throwable t) {
            receiver.onError(t);
        }
    }
}
