/*
 * Directory tree listing sent as a flat list of entries, each a depth and a name, after the path
 * separator character. When writing, count must not exceed the length of either array.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DirTreeReplyMsg implements Message {

    public char separator;
    public int count;
    public short[] depths;
    public String[] names;


    @Override
    public byte getCode() {
        return Messages.DIR_TREE_REPLY;
    }

    @Override
    public int encodedSize() {
        int result = 1 + 2 + 4;
        for (int i = 0; i < count; i++) {
            result += 2;
            result += IO.encodedLength(names[i]);
        }
        return result;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putChar(separator);
        buf.putInt(count);
        for (int i = 0; i < count; i++) {
            buf.putShort(depths[i]);
            IO.write(names[i], buf);
        }
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        separator = buf.getChar();
        count = buf.getInt();
        // Each entry needs at least two bytes for its depth, so a negative count or one above
        // remaining/2 is rejected before the arrays are allocated; e.g. 10 remaining bytes allow
        // at most 5 entries.
        if (count < 0 || count > buf.remaining() / 2) {
            throw new BufferUnderflowException();
        }
        depths = new short[count];
        names = new String[count];
        for (int i = 0; i < count; i++) {
            depths[i] = buf.getShort();
            names[i] = IO.readString(buf);
        }
    }
}
