/*
 * Keeps a port number as decimal text in one file: write() replaces the content, read() parses the
 * first line, and delete() removes the file.
 */
package com.talnevik.autosync.server;

import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes and reads the integer representation of a port to a file.
 */
public class PortFile {
    private static final Log log = Logr.get(PortFile.class);

    private final File file;

    public PortFile(String path) {
        this.file = new File(path);
    }

    public boolean exists() {
        return file.isFile();
    }

    public void write(int port) {
        String content = Integer.toString(port);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        } catch (IOException e) {
            log.e("Failed to write " + file.getAbsolutePath(), e);
        }
    }

    public int read() {
        // A missing file reads as 0, which is distinct from the -1 returned when the file exists
        // but cannot be read or parsed.
        if (!exists())
            return 0;
        try (FileReader reader = new FileReader(file)) {
            String content = new BufferedReader(reader).readLine();
            // An empty file gives a null line, which parseInt rejects with NumberFormatException,
            // so it also reads as -1.
            return Integer.parseInt(content);
        } catch (IOException | NumberFormatException e) {
            log.e("Failed to read " + file.getAbsolutePath(), e);
            return -1;
        }
    }

    public void delete() {
        file.delete();
    }
}
