/*
 * Fixed-value TransferredFile. The constructor stores the source path, target path, source length
 * and source modification time, and each getter returns one of them unchanged.
 */
package com.talnevik.autosync;

public class TransferedFileImpl implements TransferredFile{

    private final String sourcePath;

    private final String targetPath;

    /**
     * Length and modification time describe the source file, not the written target.
     */
    private final long sourceLength;

    private final long sourceModTime;

    public TransferedFileImpl(String sourcePath,
                              String targetPath,
                              long sourceLength,
                              long sourceModTime){
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.sourceLength = sourceLength;
        this.sourceModTime = sourceModTime;
    }

    @Override
    public String getSourcePath(){
        return sourcePath;
    }

    @Override
    public String getTargetPath(){
        return targetPath;
    }

    @Override
    public long getSourceLength(){
        return sourceLength;
    }

    @Override
    public long getSourceModTime(){
        return sourceModTime;
    }
}
