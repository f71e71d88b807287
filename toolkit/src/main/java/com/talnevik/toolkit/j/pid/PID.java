/*
 * Uses a PID file to keep one running instance of a named process. ensureSingleInstance locks the
 * file, refuses to start while the recorded process is alive, and otherwise records the current
 * PID. stopProcess and getCurrent read the file to stop or report the recorded process. clear
 * deletes the file, and addShutdownHook arranges for clear to run at JVM exit. All reads and
 * writes go through PIDChannel, which holds a file lock while open.
 */
package com.talnevik.toolkit.j.pid;

import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.file.Files;
import java.nio.file.Paths;

public class PID {

    private static final Log log = Logr.get(PID.class);

    private final String processName;
    private final String pidFile;

    public PID(String processName, String pidFile) {
        this.processName = processName;
        this.pidFile = pidFile;
    }

    public void ensureSingleInstance() throws PIDException {
        // create=true lets the first start create the file; the lock lasts until the try block
        // ends, so another process using PIDChannel cannot slip in between the check and the
        // write.
        try (var chan = new PIDChannel(this.pidFile, true)) {
            // readSafely turns empty or unparsable content into null, so a damaged file does not
            // block startup.
            final var previous = chan.readSafely();
            if (previous != null && previous.isAlive()) {
                throw new PIDException(
                    PIDException.Type.START_FAILURE,
                    this.processName + " already running with PID: " + previous.pid()
                );
            }

            // write truncates first, so no digits of a longer earlier PID remain after the new
            // one.
            chan.write(ProcessHandle.current().pid());
        }
    }

    public void clear() throws PIDException {
        try {
            // Files.delete throws when the file is missing, so clear reports IO_ERROR in that
            // case.
            Files.delete(Paths.get(this.pidFile));
        } catch (Exception e) {
            log.e("Failed to delete PID file: ", this.pidFile, e);
            throw new PIDException(
                PIDException.Type.IO_ERROR,
                "Failed to delete PID file: " + this.pidFile,
                e
            );
        }
    }

    public void stopProcess() throws PIDException {
        // Checked first because PIDChannel is opened here without CREATE and would fail on a
        // missing file.
        if (!Files.exists(Paths.get(this.pidFile))) {
            log.i(this.processName, " is not running.");
            return;
        }

        try (var chan =  new PIDChannel(this.pidFile, false)) {
            final var handle = chan.read();
            if (handle != null && handle.isAlive()) {
                log.i("Stopping ", this.processName, " (PID=", handle.pid(), ") ...");
                stop(handle);
            } else {
                log.i(this.processName, " is not running.");
                // A stale PID is erased by truncating, leaving an empty file that later reads
                // treat as no process.
                chan.clear();
            }
        }
    }

    private void stop(ProcessHandle handle) throws PIDException {
        try {
            // destroy returns false when the termination request cannot be made; onExit().get()
            // waits until the process has exited. The STOP_FAILURE thrown inside this try is
            // caught below and rethrown wrapped as the cause of a new one.
            if (!handle.destroy() || handle.onExit().get().isAlive()) {
                throw new PIDException(
                    PIDException.Type.STOP_FAILURE,
                    "Failed to stop " + this.processName + "!"
                );
            }
            log.i(this.processName, " stopped.");
        } catch (Exception e) {
            log.e("Failed to stop ", this.processName, "!", e);
            throw new PIDException(
                PIDException.Type.STOP_FAILURE,
                "Failed to stop " + this.processName + "!",
                e
            );
        }
    }

    public long getCurrent() throws PIDException {
        if (Files.exists(Paths.get(this.pidFile))) {
            try (var chan = new PIDChannel(this.pidFile, false)) {
                final var handle = chan.read();
                if (handle != null && handle.isAlive()) {
                    return handle.pid();
                }
            }
        }
        // -1 covers a missing file, an empty file and a PID whose process is no longer alive; read
        // errors still propagate as PIDException.
        return -1;
    }

    /**
     * Run at JVM shutdown; clear already logs its failures, so they are swallowed here.
     */
    private class PIDCleaner extends Thread {
        @Override
        public void run() {
            try {
                PID.this.clear();
            } catch (PIDException ignored) {

            }
        }
    }

    public void addShutdownHook() {
        // Each call registers another hook thread.
        Runtime.getRuntime().addShutdownHook(new PIDCleaner());
    }

}
