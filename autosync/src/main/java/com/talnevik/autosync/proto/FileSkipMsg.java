/*
 * Reports a file skipped under a rule, with a reason code from Errors.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class FileSkipMsg implements Message {
    public long ruleId;

    /**
     * the file being skipped
     */
    public String file;

    /**
     * a reason code from {@link Errors}
     */
    public int code;

    @Override
    public byte getCode() {
        return Messages.FILE_SKIP;
    }

    @Override
    public int encodedSize() {
        // Code byte, 8-byte rule id, encoded path and 4-byte reason code, in the order writeTo and
        // readFrom use.
        return 1 + 8 + IO.encodedLength(file) + 4;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putLong(ruleId);
        IO.write(file, buf);
        buf.putInt(code);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        ruleId = buf.getLong();
        file = IO.readString(buf);
        code = buf.getInt();
    }

}
