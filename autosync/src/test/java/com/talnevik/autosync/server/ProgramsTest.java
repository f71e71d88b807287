/*
 * Runs the server programs as separate JVM processes in a temporary working dir that holds
 * autosync_server.properties, and checks their output and the files they leave. start launches a
 * main class from this module on the current module path. run feeds standard input, collects
 * everything printed and requires the program to exit within 30 seconds. The first test's
 * long-running server must be stopped by StopServer before the test ends.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.server.admin.AdminClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The server programs run as a user runs them: each in its own process, in a working dir with its
 * config file.
 */
class ProgramsTest {

    @TempDir
    Path dir;

    private Process start(String program, String... args) throws IOException {
        // Uses the same Java runtime and module path as the test, with the main class named inside
        // the server package.
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-p", System.getProperty("jdk.module.path"),
                "-m", "com.talnevik.autosync/com.talnevik.autosync.server." + program));
        cmd.addAll(List.of(args));
        // Standard error is merged into the output, so the text checks see both.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    /** Runs a program to its end with the given standard input, and returns what it printed. */
    private String run(String input, String program, String... args) throws Exception {
        Process p = start(program, args);
        // Closing stdin after the input gives the program end of input.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Output is read to the end before waiting, so a full pipe can't stall the process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return out;
    }

    private void config(String... lines) throws IOException {
        Files.write(dir.resolve("autosync_server.properties"), List.of(lines));
    }

    private static void waitFor(Path file) throws InterruptedException {
        // Checks up to 300 times, 100 ms apart (about 30 seconds).
        for (int i = 0; i < 300 && !Files.exists(file); i++) Thread.sleep(100);
        assertTrue(Files.exists(file), file + " not written");
    }

    @Test
    void headlessServerRunsOnceAndIsStopped() throws Exception {
        config("headless=true", "hostname=test", "saveDir=data", "listenPort=0", "tlsListenPort=0",
                "admin.enableServer=true", "admin.listenPort=0");
        Process srv = start("ServerMain");
        // The password line goes in on standard input, which is then closed.
        try (OutputStream in = srv.getOutputStream()) {
            in.write("secret\n".getBytes(StandardCharsets.UTF_8));
        }
        Path portFile = dir.resolve(ServerMain.ADMIN_PORT_FILE);
        // The admin port file is awaited before the save data and the PID file are checked.
        waitFor(portFile);
        assertTrue(Files.exists(dir.resolve("data/srv.data")));
        assertTrue(Files.exists(dir.resolve(ServerMain.PID_FILE)));

        int admPort = new PortFile(portFile.toString()).read();
        assertEquals("UP", new AdminClient(InetAddress.getLoopbackAddress(), admPort).execute("STATUS"));
        // While the server runs, the status command must name its PID, and a second ServerMain
        // must refuse to start.
        assertTrue(run("", "ServerSetup", "PRINT_STATUS").contains("is running (PID=" + srv.pid() + ")."));
        assertTrue(run("", "ServerMain").contains("already running"));
        assertTrue(srv.isAlive());

        // StopServer must end the process and remove both the PID file and the port file.
        run("", "StopServer");
        assertTrue(srv.waitFor(30, TimeUnit.SECONDS));
        assertFalse(Files.exists(dir.resolve(ServerMain.PID_FILE)));
        assertFalse(Files.exists(portFile));
        assertTrue(run("", "ServerSetup", "PRINT_STATUS").contains("is stopped."));
    }

    @Test
    void setupChangesThePasswordAndDeletesTheSaveDir() throws Exception {
        config("headless=true", "saveDir=data");
        // An empty line leaves the password unchanged; a typed one is stored in the save dir's
        // status.
        assertTrue(run("\n", "ServerSetup", "CHANGE_PASSWORD").contains("Password NOT changed!"));
        assertTrue(run("newpass\n", "ServerSetup", "CHANGE_PASSWORD").contains("Password changed."));
        ServerStatus status = ServerPersistence.loadStatus(dir.resolve("data").toFile());
        assertNotNull(status.password);

        Path kept = Files.writeString(Files.createDirectory(dir.resolve("kept")).resolve("f"), "x");
        // A symlink inside the save dir points at a folder outside it. Deleting the save dir must
        // leave that folder's file in place.
        Files.createSymbolicLink(dir.resolve("data/link"), dir.resolve("kept"));
        run("", "ServerSetup", "DELETE_SAVEDIR");
        assertFalse(Files.exists(dir.resolve("data")));
        assertTrue(Files.exists(kept), "a linked dir outside the save dir was emptied");
    }
}
