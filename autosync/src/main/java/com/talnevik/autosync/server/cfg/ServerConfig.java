package com.talnevik.autosync.server.cfg;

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
    @Property public int listenPort = 42101;
    @Property public int tlsListenPort = 42102;
    @Property public boolean stopIfPortUnavailable = false;
    @Property public String tempFileSuffix = ".syncmydroid";
    @Property public String backupFileTag = "(syncmydroid)";

    @Property public boolean headless = false;

    @PropertySet public BroadcastCfg broadcast = new BroadcastCfg();
    @PropertySet public UserCfg user = new UserCfg();
    @PropertySet(export = false) public AdminCfg admin = new AdminCfg();


    public static ServerConfig load(File cfgFile) throws Exception {
        return Props.loadSimpleFormat(ServerConfig.class, null, cfgFile);
    }

    public static class AdminCfg {
        @Property public boolean enableServer = false;
        @Property public int listenPort = 42100;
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

        public Map<String, Path> getDirs() {
            Map<String, Path> dirs = new HashMap<>();
            dirs.put("defaultRoot", defaultRootDir);
            dirs.put("camera", cameraDir);
            dirs.put("documents", documentsDir);
            dirs.put("downloads", downloadsDir);
            dirs.put("movies", moviesDir);
            dirs.put("music", musicDir);
            dirs.put("pictures", picturesDir);
            return dirs;
        }
    }

}
