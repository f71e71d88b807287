/*
 * Rule definition message whose layout depends on the protocol version given at construction. The
 * base layout is the id, name, rule version, directory path and sync mode; version 3 and later add
 * a file-age flag, and version 6 and later add a hidden-file flag plus an array of excluded names.
 * encodedSize, writeTo and readFrom apply the same version tests, so the size, the written bytes
 * and the read order stay in step.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class RuleDefMsg implements Message {
    private final short protocolVersion;

    public long ruleId;
    public String ruleName;
    public int ruleVersion;
    public String dirPath;
    public short syncMode;

    // these defined starting with protocol version 3
    public boolean reliableMasterModTime; // file age check

    // these defined starting with protocol version 6
    public boolean excludeHidden; // skip hidden files
    public String[] excludeNames; // skip files with these names

    /**
     * Both ends must build this with the same version, since a mismatch shifts or drops the
     * trailing fields.
     */
    public RuleDefMsg(short protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public byte getCode() {
        return Messages.RULE_DEFINITION;
    }

    @Override
    public int encodedSize() {
        int i = 1 + 8 + IO.encodedLength(ruleName) + 4 + IO.encodedLength(dirPath) + 2;
        // For example, version 4 adds only the 1-byte age flag, while version 7 adds that byte, 1
        // more for excludeHidden and the array's encoded length.
        if (protocolVersion > 2) {
            i += 1;
        }
        if (protocolVersion > 5) {
            i += 1 + IO.encodedLength(excludeNames);
        }

        return i;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());

        buffer.putLong(ruleId);
        IO.write(ruleName, buffer);
        buffer.putInt(ruleVersion);
        IO.write(dirPath, buffer);
        buffer.putShort(syncMode);
        // Same thresholds as encodedSize and readFrom; changing one without the others misaligns
        // the stream.
        if (protocolVersion > 2) {
            IO.write(reliableMasterModTime, buffer);
        }
        if (protocolVersion > 5) {
            IO.write(excludeHidden, buffer);
            IO.writeStrArray(excludeNames, buffer);
        }
    }

    @Override
    public void readFrom(ByteBuffer buffer) {
        ruleId = buffer.getLong();
        ruleName = IO.readString(buffer);
        ruleVersion = buffer.getInt();
        dirPath = IO.readString(buffer);
        syncMode = buffer.getShort();
        if (protocolVersion > 2) {
            reliableMasterModTime = IO.readBool(buffer);
        }
        if (protocolVersion > 5) {
            excludeHidden = IO.readBool(buffer);
            excludeNames = IO.readStrArray(buffer);
        }
    }
}
