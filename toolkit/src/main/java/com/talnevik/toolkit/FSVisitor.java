package com.talnevik.toolkit;

import java.io.File;

/**
 * File system visitor which signals beforeDir, afterDir beside visit
 */
public interface FSVisitor extends Visitor<File> {
    /**
     * Returning false skips listing this directory. afterDir is still called for it.
     */
    boolean beforeDir(File dir);

    void afterDir(File dir);
}
