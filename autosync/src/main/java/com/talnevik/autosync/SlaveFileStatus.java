/*
 * Tracks, for one relative path, what is known of the master copy and the local slave copy:
 * whether each exists, its size and its mod time. updateMasterSide and deleteMasterSide record the
 * master's state. updateSlaveSide checks a local file against that state and flags a local
 * modification only when the file matches neither the master nor the last recorded local state.
 * The init methods restore saved values without any comparison, and isInSync reads both sides
 * together.
 */
package com.talnevik.autosync;

import com.talnevik.toolkit.FS;

import java.io.File;

/**
 * 单个文件状态
 */
public class SlaveFileStatus implements TransferredFile{

    /**
     * Identifies the file; it is also the source path and the default target path.
     */
    private final String relPath;

    private boolean hasMaster;
    private long masterModTime;
    private long masterSize;
    /**
     * When true, mod times play no part in matching a local file or in isInSync; only sizes are
     * compared.
     */
    private boolean ignoreMasterModTime;

    private boolean hasSlave;
    private long slaveModTime;
    private long slaveSize;
    /**
     * True when the local file was seen to change on its own rather than match the master.
     */
    private boolean slaveSideMod;

    private String backupPath;

    public SlaveFileStatus(String relPath){
        this.relPath = relPath;
    }

    public String getRelPath(){
        return relPath;
    }

    public void updateSlaveSide(File file){
        // A local file matching the master's size and mod time (or any mod time when that is
        // ignored) counts as the synced copy, and its modified flag is cleared.
        if(hasMaster && masterSize == file.length() && (ignoreMasterModTime || FS.isSameModTime(masterModTime,
                                                                                               file.lastModified()))){
            hasSlave = true;
            // Equal to file.length() here, since the size check above passed.
            slaveSize = masterSize;
            // Keeps the local file's own time, which can differ from masterModTime when mod times
            // are ignored.
            slaveModTime = file.lastModified();
            slaveSideMod = false;
        }
        else if(!hasSlave || slaveSize != file.length() || !FS.isSameModTime(slaveModTime,
                                                                             file.lastModified())){
            // Reached only for a file that does not match the master and is new or changed since
            // the last recorded state. For example, a recorded 100 bytes against a file now 120
            // bytes stores 120 and sets the flag. An unchanged file skips both branches and keeps
            // its earlier flag.
            hasSlave = true;
            slaveSize = file.length();
            slaveModTime = file.lastModified();
            slaveSideMod = true;
        }
    }

    /**
     * Afterwards isInSync returns false until a local file is recorded again.
     */
    public void deleteSlaveSide(){
        hasSlave = false;
        slaveSize = 0;
        slaveModTime = 0;
        slaveSideMod = false;
    }

    public void updateMasterSide(FileDesc file,
                                 boolean ignoreMasterModTime){
        // Slave fields are left alone, so slaveSideMod stays as it was until the next
        // updateSlaveSide.
        hasMaster = true;
        masterSize = file.getSize();
        masterModTime = file.getModTime();
        this.ignoreMasterModTime = ignoreMasterModTime;
    }

    public void deleteMasterSide(){
        hasMaster = false;
        masterSize = 0;
        masterModTime = 0;
        ignoreMasterModTime = false;
    }

    /**
     * Restores saved state as is, without comparing against the other side.
     */
    void initSlaveSide(long slaveSize,
                       long slaveModTime,
                       boolean slaveSideMod){
        hasSlave = true;
        this.slaveSize = slaveSize;
        this.slaveModTime = slaveModTime;
        this.slaveSideMod = slaveSideMod;
    }

    void initMasterSide(long masterSize,
                        long masterModTime,
                        boolean ignoreMasterModTime){
        hasMaster = true;
        this.masterSize = masterSize;
        this.masterModTime = masterModTime;
        this.ignoreMasterModTime = ignoreMasterModTime;
    }

    public void setBackupPath(String backupPath){
        this.backupPath = backupPath;
    }

    /**
     * Both sides must exist and their sizes must match exactly. Mod times are compared only when
     * the master's mod time is not ignored.
     */
    public boolean isInSync(){
        return hasSlave && hasMaster
               && slaveSize == masterSize
               && (ignoreMasterModTime || FS.isSameModTime(slaveModTime,
                                                           masterModTime));
    }

    public boolean hasMasterSide(){
        return hasMaster;
    }

    public long getMasterSize(){
        return masterSize;
    }

    public long getMasterModTime(){
        return masterModTime;
    }

    public boolean hasSlaveSide(){
        return hasSlave;
    }

    public long getSlaveSize(){
        return slaveSize;
    }

    public long getSlaveModTime(){
        return slaveModTime;
    }

    public boolean hasSlaveSideModification(){
        return slaveSideMod;
    }

    public boolean isIgnoreMasterModTime(){
        return ignoreMasterModTime;
    }

    @Override
    public String getSourcePath(){
        return getRelPath();
    }

    @Override
    public String getTargetPath(){
        // The backup path when one is set, otherwise the source path itself.
        return backupPath != null ? backupPath : getRelPath();
    }

    @Override
    public long getSourceLength(){
        // Taken from the master side. When no master side is recorded, this and the source mod
        // time are 0.
        return getMasterSize();
    }

    @Override
    public long getSourceModTime(){
        return getMasterModTime();
    }
}
