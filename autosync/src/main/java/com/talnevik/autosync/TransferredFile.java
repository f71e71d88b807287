/*
 * Read-only view of a transferred file: source and target paths, plus the source's length and
 * modification time.
 */
package com.talnevik.autosync;

public interface TransferredFile {

    String getSourcePath();

    String getTargetPath();

    long getSourceLength();

    long getSourceModTime();
}
