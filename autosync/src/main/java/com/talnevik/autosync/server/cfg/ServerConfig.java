/*
 * Holds the server settings as public fields, each given its default by its initializer, and load
 * fills an instance from a config file through the toolkit's Props.loadSimpleFormat, which is
 * given this class. Plain values are marked @Property, while the admin, broadcast and user groups
 * are nested objects marked @PropertySet. Of those three groups, only admin is flagged export =
 * false. UserCfg also turns its directory fields into a map keyed by the UserDirs constants.
 */
package com.talnevik.autosync.server.cfg;

import com.talnevik.autosync.UserDirs;
import com.talnevik.autosync.proto.Protocol;
import com.talnevik.toolkit.cfg.Property;
import com.talnevik.toolkit.cfg.PropertySet;
import com.talnevik.toolkit.cfg.Props;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ServerConfig {
    @Property public String hostname;
    @Property public String mainUserName;
    @Property(accessor = "Path")
    public Path saveDir = Paths.get("data");
    @Property public int listenPort = Protocol.TCP_MAIN_PORT;
    @Property public int tlsListenPort = Protocol.TCP_TLS_PORT;
    @Property public boolean stopIfPortUnavailable = false;
    @Property public String tempFileSuffix = ".syncmydroid";
    @Property public String backupFileTag = "(syncmydroid)";

    @Property public boolean headless = false;

    @PropertySet public BroadcastCfg broadcast = new BroadcastCfg();
    @PropertySet public UserCfg user = new UserCfg();
    @PropertySet(export = false) public AdminCfg admin = new AdminCfg();


    /**
     * All parsing is delegated to Props.loadSimpleFormat, and any failure it raises propagates to
     * the caller as an Exception.
     */
    public static ServerConfig load(File cfgFile) throws Exception {
        return Props.loadSimpleFormat(ServerConfig.class, null, cfgFile);
    }

    public static class AdminCfg {
        /**
         * By default the admin server is off, and loopbackOnly is true.
         */
        @Property public boolean enableServer = false;
        @Property public int listenPort = Protocol.TCP_ADMIN_PORT;
        @Property public boolean loopbackOnly = true;
    }

    public static class BroadcastCfg {
        //broadcast mode: set listenOnLoopback on true if accessing the server
        //from the same host
        @Property public boolean listenOnLoopback = false;
    }

    public static class UserCfg {
        //default root dir for user directories
        @Property(accessor = "Path")
        public Path defaultRootDir =
                Paths.get("{user_home}/{client_name}");
        //default sub-dirs
        @Property(accessor = "Path")
        public Path cameraDir =
                Paths.get("{user_home}/{client_name}/camera");
        @Property(accessor = "Path")
        public Path documentsDir =
                Paths.get("{user_home}/{client_name}/documents");
        @Property(accessor = "Path")
        public Path downloadsDir =
                Paths.get("{user_home}/{client_name}/downloads");
        @Property(accessor = "Path")
        public Path moviesDir =
                Paths.get("{user_home}/{client_name}/movies");
        @Property(accessor = "Path")
        public Path musicDir =
                Paths.get("{user_home}/{client_name}/music");
        @Property(accessor = "Path")
        public Path picturesDir =
                Paths.get("{user_home}/{client_name}/pictures");

        /**
         * A new HashMap is built on each call, so callers can change it without touching this
         * config. Each directory field is put under its UserDirs key, and iteration order follows
         * HashMap, not the order of the puts.
         */
        public Map<String, Path> getDirs() {
            Map<String, Path> dirs = new HashMap<>();
            dirs.put(UserDirs.DEFAULT_ROOT, defaultRootDir);
            dirs.put(UserDirs.CAMERA, cameraDir);
            dirs.put(UserDirs.DOCUMENTS, documentsDir);
            dirs.put(UserDirs.DOWNLOADS, downloadsDir);
            dirs.put(UserDirs.MOVIES, moviesDir);
            dirs.put(UserDirs.MUSIC, musicDir);
            dirs.put(UserDirs.PICTURES, picturesDir);
            return dirs;
        }
    }

}
