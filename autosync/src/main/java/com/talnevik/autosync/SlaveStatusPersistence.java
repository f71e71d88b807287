/*
 * Saves and loads the per-rule slave status as "<hex rule id>.msstatus" in a directory. A file
 * holds a version header, the last sync time, an entry count, and then one entry per file. Each
 * entry holds the relative path, a master-side marker followed by size, modification time and
 * ignore flag, and a slave-side marker followed by size, modification time and modification flag.
 * readDesc reads exactly what writeDesc writes. Version 1 files lack the master-side ignore flag.
 * loadStatus returns null when no status file exists.
 */
package com.talnevik.autosync;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.IO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 本地同步状态
 */
public class SlaveStatusPersistence {

    /**
     * Current format; loadStatus passes 1 and this value to IO.readVersion and hands the stored
     * version to readDesc.
     */
    private static final short VERSION = 2;

    public static void saveStatus(File dir,
                                  long ruleId,
                                  SyncSlaveStatus status) throws IOException{
        File statusFile = new File(dir,
                                   Long.toHexString(ruleId) + ".msstatus");
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(statusFile));
        try{
            dos.writeShort(VERSION);
            dos.writeLong(status.lastSyncTime);

            // A null file array is written as count 0, so loading it yields an empty array rather
            // than null.
            if(status.files == null) dos.writeInt(0);
            else{
                dos.writeInt(status.files.length);
                for(SlaveFileStatus fileDesc : status.files){
                    writeDesc(dos,
                              fileDesc);
                }
            }
        }
        finally{
            Close.close(dos);
        }
    }

    public static void deleteStatus(File dir,
                                    long ruleId){
        // The result of delete is ignored; a missing file is not an error.
        new File(dir,
                 Long.toHexString(ruleId) + ".msstatus").delete();
    }

    public static SyncSlaveStatus loadStatus(File dir,
                                             long ruleId) throws IOException{
        File statusFile = new File(dir,
                                   Long.toHexString(ruleId) + ".msstatus");
        if(!statusFile.exists()) return null;

        DataInputStream dis = new DataInputStream(new FileInputStream(statusFile));
        try{
            short version = IO.readVersion(dis,
                                           (short)1,
                                           VERSION,
                                           statusFile);
            long lastSyncTime = dis.readLong();
            // The stored count sizes the array, so it must equal the number of entries that
            // follow.
            SlaveFileStatus[] files = new SlaveFileStatus[dis.readInt()];
            for(int i = 0; i < files.length; i++){
                files[i] = readDesc(dis,
                                    version);
            }
            // The rule id is not stored in the file; it comes from the argument.
            return new SyncSlaveStatus(ruleId,
                                       files,
                                       lastSyncTime);
        }
        finally{
            Close.close(dis);
        }
    }

    private static void writeDesc(DataOutputStream dos,
                                  SlaveFileStatus fileDesc) throws IOException{
        IO.write(fileDesc.getRelPath(),
                 dos);

        // Each side is a boolean marker followed by its fields only when true, so the reader may
        // read those fields only after a true marker.
        if(fileDesc.hasMasterSide()){
            dos.writeBoolean(true);
            dos.writeLong(fileDesc.getMasterSize());
            dos.writeLong(fileDesc.getMasterModTime());
            dos.writeBoolean(fileDesc.isIgnoreMasterModTime());
        }
        else{
            dos.writeBoolean(false);
        }

        if(fileDesc.hasSlaveSide()){
            dos.writeBoolean(true);
            dos.writeLong(fileDesc.getSlaveSize());
            dos.writeLong(fileDesc.getSlaveModTime());
            dos.writeBoolean(fileDesc.hasSlaveSideModification());
        }
        else{
            dos.writeBoolean(false);
        }
    }

    private static SlaveFileStatus readDesc(DataInputStream dis,
                                            short fileVersion) throws IOException{
        String relPath = IO.readString(dis);

        SlaveFileStatus result = new SlaveFileStatus(relPath);

        // Java evaluates arguments left to right, so size, modification time and ignore flag are
        // read in write order; version 1 files supply false without reading.
        if(dis.readBoolean()) result.initMasterSide(dis.readLong(),
                                                    dis.readLong(),
                                                    fileVersion > 1 ? dis.readBoolean() : false);

        // The slave side has the same three fields in both versions.
        if(dis.readBoolean()) result.initSlaveSide(dis.readLong(),
                                                   dis.readLong(),
                                                   dis.readBoolean());

        return result;
    }
}
