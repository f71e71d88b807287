/*
 * Saves and loads the per-rule sync status as "<hex rule id>.status" in a directory. A file holds
 * a version header, the last sync time, the case-sensitive-order flag, an entry count, and then
 * each entry. Each entry holds the relative path, size, modification time, hash and version.
 * readDesc reads fields in the same order writeDesc writes them. loadStatus returns null when no
 * status file exists.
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
public class StatusPersistence {

    /**
     * Only format 1 exists; loadStatus passes 1 as both bounds to IO.readVersion and ignores the
     * returned value.
     */
    private static final short VERSION = 1;

    public static void saveStatus(File dir,
                                  long ruleId,
                                  SyncStatus status) throws IOException{
        File statusFile = new File(dir,
                                   Long.toHexString(ruleId) + ".status");
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(statusFile));
        try{
            dos.writeShort(VERSION);
            dos.writeLong(status.lastSyncTime);
            dos.writeBoolean(status.caseSensitiveOrder);

            // A null file array is written as count 0, so it loads back as an empty array.
            if(status.files == null) dos.writeInt(0);
            else{
                dos.writeInt(status.files.length);
                for(FileDesc fileDesc : status.files){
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
        new File(dir,
                 Long.toHexString(ruleId) + ".status").delete();
    }

    public static SyncStatus loadStatus(File dir,
                                        long ruleId) throws IOException{
        File statusFile = new File(dir,
                                   Long.toHexString(ruleId) + ".status");
        if(!statusFile.exists()) return null;

        DataInputStream dis = new DataInputStream(new FileInputStream(statusFile));
        try{
            IO.readVersion(dis,
                           (short)1,
                           VERSION,
                           statusFile);
            long lastSyncTime = dis.readLong();
            boolean caseSensitiveOrder = dis.readBoolean();
            FileDesc[] files = new FileDesc[dis.readInt()];
            for(int i = 0; i < files.length; i++){
                files[i] = readDesc(dis);
            }
            // The rule id is not stored in the file; it comes from the argument.
            return new SyncStatus(ruleId,
                                  caseSensitiveOrder,
                                  files,
                                  lastSyncTime);
        }
        finally{
            Close.close(dis);
        }
    }

    private static void writeDesc(DataOutputStream dos,
                                  FileDesc fileDesc) throws IOException{
        IO.write(fileDesc.relPath,
                 dos);

        dos.writeLong(fileDesc.getSize());
        dos.writeLong(fileDesc.getModTime());

        // The hash is written with writeSmallArray, so it must be read back with
        // IO.readSmallArray, as readDesc does.
        IO.writeSmallArray(fileDesc.getHash(),
                           dos);

        dos.writeInt(fileDesc.getVersion());

    }

    private static FileDesc readDesc(DataInputStream dis) throws IOException{
        String relPath = IO.readString(dis);

        long size = dis.readLong();
        long modTime = dis.readLong();
        byte[] hash = IO.readSmallArray(dis);

        int version = dis.readInt();

        // The relative path goes through the constructor and the other fields through setters, in
        // the order they were read.
        FileDesc result = new FileDesc(relPath);
        result.setSize(size);
        result.setModTime(modTime);
        result.setHash(hash);
        result.setVersion(version);
        return result;
    }
}
