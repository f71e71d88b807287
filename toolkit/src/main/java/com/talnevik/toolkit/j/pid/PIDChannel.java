/*
 * Gives PID exclusive, locked access to a PID file that holds a process ID as ASCII decimal
 * digits. The constructor opens the file and takes a lock that lasts until close(). read parses
 * the content into a live ProcessHandle, write replaces the content with a new PID, and clear
 * empties the file. I/O failures are wrapped as IO_ERROR PIDExceptions that name the file.
 */
package com.talnevik.toolkit.j.pid;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

class PIDChannel implements AutoCloseable {

    private static final Log log = Logr.get(PIDChannel.class);

    private final String pidFile;
    private final FileChannel chan;
    private final FileLock lock;
    private final ByteBuffer buf;

    /**
     * With create=false a missing file makes the open fail, which surfaces as an IO_ERROR
     * PIDException.
     */
    PIDChannel(String path, boolean create) throws PIDException {
        this.pidFile = path;
        try {
            this.chan = create ?
                FileChannel.open(Paths.get(path),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.READ,
                    StandardOpenOption.WRITE
                ) :
                FileChannel.open(Paths.get(path),
                    StandardOpenOption.READ,
                    StandardOpenOption.WRITE
                );
            // lock() is exclusive and blocks while another process holds it; an overlapping lock
            // already held in this JVM raises OverlappingFileLockException, which is not caught
            // here.
            this.lock = this.chan.lock();
        } catch (IOException e) {
            throw wrapException(e);
        }
        // 32 bytes exceed the 20 characters of the longest decimal long, "-9223372036854775808".
        this.buf = ByteBuffer.allocate(32);
    }

    public ProcessHandle readSafely() {
        try {
            return read();
        } catch (PIDException e) {
            return null;
        }
    }

    public ProcessHandle read() throws PIDException {
        try {
            buf.clear();
            // An empty file reads -1 bytes and yields null; only the first 32 bytes of a longer
            // file are read.
            if (chan.read(buf) <= 0) {
                return null;
            }
            buf.flip();
            // ProcessHandle.of is empty when no such process exists, so a dead PID also yields
            // null; for example, "12345" looks up process 12345.
            return ProcessHandle.of(readPID(buf)).orElse(null);
        } catch (IOException | NumberFormatException e) {
            log.e("Failed to read PID file: ", pidFile, e);
            throw wrapException(e);
        } catch (Exception e) {
            log.e("Failed to retrieve process status: ", pidFile, e);
            throw wrapException(e);
        }
    }

    public void clear() throws PIDException {
        try {
            chan.truncate(0);
        } catch (IOException e) {
            log.e("Failed to clear PID file: ", pidFile, e);
            throw wrapException(e);
        }
    }

    public void write(long pid) throws PIDException {
        try {
            chan.truncate(0);
            buf.clear();
            writePID(pid, buf);
            buf.flip();
            chan.write(buf);
        } catch (IOException e) {
            log.e("Failed to write PID file: ", pidFile, e);
            throw wrapException(e);
        }
    }

    private PIDException wrapException(Throwable t) {
        return new PIDException(
            PIDException.Type.IO_ERROR,
            PIDException.Type.IO_ERROR + ": " + pidFile, t
        );
    }

    @Override
    public void close() {
        Close.close(lock, chan);
    }

    private static long readPID(ByteBuffer bb) {
        // Each byte becomes one char, so the bytes '4','2' form "42" and parse to 42.
        char[] chars = new char[bb.remaining()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) bb.get();
        }
        return Long.parseLong(new String(chars));
    }

    private static void writePID(long pid, ByteBuffer bb) {
        // For example, 4242 becomes the four bytes '4','2','4','2', one per digit, matching what
        // readPID expects.
        char[] chars = Long.toString(pid).toCharArray();
        for (char c : chars) {
            bb.put((byte) c);
        }
    }

}
