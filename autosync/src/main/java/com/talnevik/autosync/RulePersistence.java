/*
 * Stores each sync rule as a binary file in a given directory, named by the rule id in hex plus
 * ".rule", and reads such files back into SyncRule objects. saveRule writes a format version
 * header and then the fields in a fixed order. readRule reads them in the same order, and reads
 * fields added in later formats only when the stored version is new enough, filling in defaults
 * otherwise. loadRules scans the directory for the suffix and parses every match, and deleteRule
 * removes the file under the same name.
 */
package com.talnevik.autosync;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.IO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.UUID;

/**
 * 同步规则本地配置文件
 */
public class RulePersistence {

    /**
     * Current format written by saveRule; readRule passes 2 and this value to IO.readVersion, and
     * uses the stored version to decide which later fields exist.
     */
    private static final short VERSION = 5;

    public static void saveRule(File dir,
                                SyncRule rule) throws IOException{
        // Long.toHexString is unsigned, so id 255 gives "ff.rule" and a negative id gives 16 hex
        // digits; an existing file of that name is overwritten.
        File ruleFile = new File(dir,
                                 Long.toHexString(rule.id) + ".rule");

        DataOutputStream dos = new DataOutputStream(new FileOutputStream(ruleFile));
        try{
            // The write order must match readRule exactly; a new field needs a VERSION bump and a
            // matching version check in readRule.
            dos.writeShort(VERSION);
            dos.writeLong(rule.id);
            dos.writeInt(rule.version);
            IO.write(rule.name,
                     dos);
            IO.writeId(rule.serverId,
                       dos);

            IO.write(rule.clientDir,
                     dos);
            IO.write(rule.serverDir,
                     dos);
            dos.writeShort(rule.syncMode);
            dos.writeBoolean(rule.enabled);
            dos.writeBoolean(rule.reliableClientModTime);
            dos.writeLong(rule.getLastSyncTime());
            dos.writeBoolean(rule.excludeHidden);
            IO.writeStrArray(rule.excludeNames,
                             dos);
        }
        finally{
            Close.close(dos);
        }
    }

    public static void deleteRule(File dir,
                                  long ruleId) throws IOException{
        // The boolean result of delete is ignored, so a missing file is not reported.
        new File(dir,
                 Long.toHexString(ruleId) + ".rule").delete();
    }

    public static SyncRule[] loadRules(File dir) throws IOException{
        // listFiles returns null if dir is not a directory or cannot be read, which becomes an
        // empty result below.
        File[] files = dir.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File dir,
                                  String name){
                return name.endsWith(".rule");
            }
        });
        SyncRule[] result = files != null ? new SyncRule[files.length] : new SyncRule[0];
        for(int i = 0; i < result.length; i++){
            // One unreadable or malformed file makes the whole load throw.
            result[i] = readRule(files[i]);
        }
        return result;
    }

    private static SyncRule readRule(File file) throws IOException{
        DataInputStream dis = new DataInputStream(new FileInputStream(file));
        try{
            short version = IO.readVersion(dis,
                                           (short)2,
                                           VERSION,
                                           file);
            long ruleId = dis.readLong();
            int ruleVersion = dis.readInt();
            String name = IO.readString(dis);
            UUID serverId = IO.readId(dis);

            String clientDir = IO.readString(dis);
            String serverDir = IO.readString(dis);
            short syncMode = dis.readShort();
            boolean enabled = dis.readBoolean();
            // Version 2 files have no such flag, so it defaults to true.
            boolean reliableClientModTime = version < 3 ? true : dis.readBoolean();
            // Files before version 4 store no last sync time, so it starts at 0.
            long lastSyncTime = version < 4 ? 0 : dis.readLong();

            // Files before version 5 have no exclusion data: hidden files are not excluded and
            // excludeNames stays null.
            boolean excludeHidden = (version >= 5) ? dis.readBoolean() : false;
            String[] excludeNames = (version >= 5) ? IO.readStrArray(dis) : null;

            SyncRule result = new SyncRule(ruleId,
                                           ruleVersion,
                                           name,
                                           serverId,
                                           clientDir,
                                           serverDir,
                                           syncMode,
                                           enabled,
                                           reliableClientModTime,
                                           excludeHidden,
                                           excludeNames);
            // The last sync time is not a constructor argument, so it is set after construction.
            result.setLastSyncTime(lastSyncTime);

            return result;
        }
        finally{
            Close.close(dis);
        }
    }
}
