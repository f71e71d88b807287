/*
 * Starts the server process. main takes up to three arguments (server config path, logging config
 * path, GUI flag), sets up logging and enforces a single running instance through a PID file. It
 * then loads the config and makes sure a password exists before building the manager. Next it
 * records the admin port in a file, registers a shutdown hook that stops the manager and removes
 * the PID and port files, and starts the manager. The admin GUI is created only when not headless,
 * and it is shown only when the third argument is true.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.gui.AdminGuiManager;
import com.talnevik.autosync.gui.PasswordDialog;
import com.talnevik.autosync.proto.Protocol;
import com.talnevik.autosync.server.cfg.ServerConfig;
import com.talnevik.toolkit.Str;
import com.talnevik.toolkit.j.pid.PID;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;
import com.talnevik.toolkit.log.j.JLoggingFactory;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Entry point of the server.
 */
public class ServerMain {

    public static final String NAME = "SyncMyDroid Server";
    static final String PID_FILE = "autosync_server.pid";
    public static final String ADMIN_PORT_FILE = "autosync_adm.port";

    public static void main(String[] args) throws Exception {
        // Each path defaults to the working directory and falls back to ../conf when the file is
        // not there; see getDefaultPath.
        Path inConfigPath = args.length > 0 ? Paths.get(args[0]) : getDefaultPath("autosync_server.properties");
        Path logConfigPath = args.length > 1 ? Paths.get(args[1]) : getDefaultPath("logging.properties");
        // Any third argument other than a case-insensitive "true" leaves the frame hidden.
        boolean useGui = args.length > 2 && Boolean.parseBoolean(args[2]);

        // initialize logging and log uncaught exceptions
        Logr.setFactory(new JLoggingFactory(logConfigPath.toString()));
        Log log = Logr.get(ServerMain.class);

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> log.e("Uncaught exception in ", t.getName(), ':', e));

        PID pid = new PID(NAME, PID_FILE);
        pid.ensureSingleInstance();
        log.i("*** " + NAME + " ***");
        log.i("Arguments: ", Arrays.toString(args));
        log.i("Using log configuration file: ", logConfigPath.toAbsolutePath());
        log.i("Using server configuration file: ", inConfigPath.toAbsolutePath());
        log.i("Running in: ", Paths.get("").toAbsolutePath());
        log.i("Supported protocol: v", Protocol.VERSION);

        ServerConfig cfg;
        try {
            cfg = ServerConfig.load(inConfigPath.toFile());
        } catch (FileNotFoundException e) {
            log.w("Server configuration file not found.", e);
            // A missing config file is not fatal, and the server runs with default settings.
            cfg = new ServerConfig();
        }

        SyncSrvContext ctx = new SyncSrvContext(cfg);

        // Initialize password
        if (ctx.getPassword() == null) {
            log.i("Server persistence not found, requesting password...");
            String pass;
            if (cfg.headless) {
                pass = readPassword();
            } else {
                pass = (String) PasswordDialog.create().get();
            }

            // An empty or null entry ends main before the manager is built, so nothing is started
            // and no hook is registered.
            if (Str.emptyOrNull(pass)) {
                log.e("Password not set! Exiting.");
                return;
            }

            ctx.setPassword(pass);
        }

        SyncSrvManager mgr = new SyncSrvManager(cfg, ctx);

        int admPort = mgr.getAdminPort();

        PortFile portFile = new PortFile(ADMIN_PORT_FILE);

        // When getAdminPort returns -1, no port file is written, though the shutdown hook still
        // tries to delete it.
        if (admPort != -1) {
            portFile.write(admPort);
        }

        // Registered before start(), so any JVM shutdown from here on stops the manager and
        // removes the files.
        Runtime.getRuntime().addShutdownHook(new ResourceCleaner(mgr, pid, portFile));

        mgr.start();

        if (!cfg.headless) {
            AdminGuiManager adminGui = new AdminGuiManager(ctx, mgr::stop);
            if (useGui) {
                adminGui.showFrame();
            }
        }
    }

    public static Path getDefaultPath(String name) {
        Path cfgPath = Paths.get(name);
        if (!Files.exists(cfgPath)) {
            // For example, when "logging.properties" is absent from the working directory, this
            // yields ../conf/logging.properties whether or not that file exists.
            cfgPath = Paths.get("../conf", name);
        }
        return cfgPath;
    }

    /**
     * Requests a password via an open console.
     */
    static String readPassword() {
        System.out.println("Please enter a new password " +
                "(it will be requested at first connection of " +
                "your Android device):");

        // Closing the Scanner also closes System.in, so the console can only be read this way
        // once.
        try (Scanner reader = new Scanner(System.in)) {
            return reader.nextLine();
        }
    }

    private static class ResourceCleaner extends Thread {
        private final SyncSrvManager mgr;
        private final PID pid;
        private final PortFile admPortFile;

        public ResourceCleaner(SyncSrvManager mgr, PID pid, PortFile admPortFile) {
            this.mgr = mgr;
            this.pid = pid;
            this.admPortFile = admPortFile;
        }

        @Override public void run() {
            mgr.stop();
            try {
                pid.clear();
                admPortFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
