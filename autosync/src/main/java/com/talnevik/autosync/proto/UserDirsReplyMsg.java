/*
 * Reply listing user directories as count pairs of name and path strings after the code byte. The
 * writer relies on count rather than the array lengths, so both arrays must hold at least count
 * entries.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class UserDirsReplyMsg implements Message {
    public int count;
    public String[] names;
    public String[] paths;

    @Override
    public byte getCode() {
        return Messages.USER_DIRS_REPLY;
    }

    @Override
    public int encodedSize() {
        // For example, count 2 gives 5 plus the encoded lengths of two names and two paths.
        int i = 1 + 4;
        for (int n = 0; n < count; n++) {
            i += IO.encodedLength(names[n]) + IO.encodedLength(paths[n]);
        }
        return i;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        buffer.put(getCode());

        buffer.putInt(count);
        for (int n = 0; n < count; n++) {
            IO.write(names[n], buffer);
            IO.write(paths[n], buffer);
        }
    }

    @Override
    public void readFrom(ByteBuffer buffer) {
        count = buffer.getInt();
        // A negative count, or one larger than the bytes left, is rejected before the arrays are
        // allocated, so a corrupt count cannot force arrays bigger than the buffer.
        if (count < 0 || count > buffer.remaining()) {
            throw new ProtocolException("Invalid directory count: " + count);
        }
        names = new String[count];
        paths = new String[count];
        for (int n = 0; n < count; n++) {
            names[n] = IO.readString(buffer);
            paths[n] = IO.readString(buffer);
        }
    }
}
