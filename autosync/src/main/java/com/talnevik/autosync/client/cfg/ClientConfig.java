/*
 * Declares the client's settings as public annotated fields with built-in defaults, and groups the
 * broadcast options into a nested settings object.
 */
package com.talnevik.autosync.client.cfg;

import com.talnevik.toolkit.cfg.Property;
import com.talnevik.toolkit.cfg.PropertySet;

public class ClientConfig {

    @Property
    public String clientName;

    @Property
    public String saveDir;

    @Property
    public long serverResolutionTimeout = 5000;

    @Property
    public long fastServerResolutionTimeout = 3000;

    @Property
    public int serverResolutionQueryCount = 2;

    @Property
    public long serverResolutionQueryDelay = 2000;

    @Property
    public String tempFileSuffix = ".syncmydroid";

    /**
     * Created up front, so the broadcast group and its defaults (IPv4 only, no loopback, ttl 4)
     * exist even when nothing is loaded into it.
     */
    @PropertySet
    public BroadcastCfg broadcast = new BroadcastCfg();

    /**
     * Broadcast properties.
     */
    public static class BroadcastCfg {

        @Property
        public boolean ipv4Only = true;

        @Property
        public boolean sendToLoopback = false;

        @Property
        public int ttl = 4;
    }
}
