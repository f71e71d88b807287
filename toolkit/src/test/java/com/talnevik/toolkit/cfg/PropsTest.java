/*
 * Checks that Props closes the properties file whether it is given as a File or as a path String,
 * for both load and updateFromFile. Also checks that building from arguments keeps the value of a
 * key that appears again at the end without a value. Cfg is the target, with one int field marked
 * @Property.
 */
package com.talnevik.toolkit.cfg;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class PropsTest {

    public static class Cfg {
        @Property
        public int port;
    }

    @TempDir
    Path dir;

    /** How many of this process's open files are f (Linux). */
    static long openHandles(Path f) throws IOException {
        // On Linux /proc/self/fd holds one symbolic link per open descriptor of this process; a
        // link that cannot be read counts as no match.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(f);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    void loadingAndUpdatingFromAFileCloseIt() throws Exception {
        // toRealPath resolves the temp path, so it can equal the link targets read from /proc.
        Path f = Files.writeString(dir.resolve("a.properties"), "port=80\n").toRealPath();
        assertEquals(80, Props.load(Cfg.class, null, f.toFile()).port);
        assertEquals(80, Props.load(Cfg.class, null, f.toString()).port);
        Cfg c = new Cfg();
        Props.updateFromFile(c, null, f.toFile());
        Props.updateFromFile(c, null, f.toString());
        // Zero means each of the four calls above released the file.
        assertEquals(0, openHandles(f));
    }

    @Test
    void lenientArgsStopAtALastKeyWithNoValue() throws Exception {
        // The trailing "-port" has no value; it is ignored, and the earlier 80 is kept.
        assertEquals(80, Props.build(Cfg.class, null, new String[]{"-port", "80", "-port"}).port);
    }
}
