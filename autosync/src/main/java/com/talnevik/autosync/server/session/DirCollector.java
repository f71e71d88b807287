/*
 * Records, during Files.walkFileTree, a flat pre-order list of the directories entered. names[i]
 * and depths[i] describe the i-th directory, and count tells how many slots are filled. The walk's
 * start directory is stored as its full path at depth 0, and deeper directories by their last name
 * segment. level rises on entry and falls on exit, so it is back to 0 after each walk.
 */
package com.talnevik.autosync.server.session;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;

public class DirCollector extends SimpleFileVisitor<Path> {

    short[] depths = new short[16];
    String[] names = new String[16];
    int count = 0;

    private short level = 0;

    @Override
    public FileVisitResult preVisitDirectory(Path dir,
                                             BasicFileAttributes attrs)
            throws IOException {
        // When the arrays are full they double (16, 32, 64, ...), and only the first count slots
        // hold data.
        if (count == depths.length) {
            depths = Arrays.copyOf(depths, count*2);
            names = Arrays.copyOf(names, count*2);
        }
        if (level == 0) {
            names[count] = dir.toString();
        } else {
            names[count] = dir.getFileName().toString();
        }
        // The depth is stored before the increment. A start directory gets 0 and its children get
        // 1.
        depths[count] = level++;
        count++;
        return FileVisitResult.CONTINUE;
    }
    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
        //we should take care of "exc" as here, see doc.
        level--;
        return FileVisitResult.CONTINUE;
    }
    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        // An unreadable entry is skipped so the walk goes on, instead of failing with its
        // IOException.
        return FileVisitResult.CONTINUE;
    }
}
