/*
 * Carries a batch of file descriptors for one rule together with a hasMore flag. Each entry holds
 * a status, relative path, size, modification time and hash. readFrom rebuilds a StatefulFileDesc
 * around a new FileDesc for each entry.
 */
package com.talnevik.autosync.proto;

import com.talnevik.autosync.FileDesc;
import com.talnevik.autosync.FileStatus;
import com.talnevik.autosync.StatefulFileDesc;
import com.talnevik.toolkit.IO;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class FileDescMsg implements Message {

    public long ruleId;
    public boolean hasMore;
    public StatefulFileDesc[] files;

    @Override
    public byte getCode() {
        return Messages.FILE_DESCRIPTORS;
    }

    @Override
    public int encodedSize() {
        int result = 1 + 8 + 1 + 4;
        for (final StatefulFileDesc f : files) {
            // Per file the size counts one status byte, the encoded path, two 8-byte longs and one
            // length byte; a null hash adds nothing beyond that byte.
            result += 1 + IO.encodedLength(f.file.relPath) + 8 + 8 + 1;
            final byte[] hash = f.file.getHash();
            if (hash != null) {
                result += hash.length;
            }
        }
        return result;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putLong(ruleId);
        IO.write(hasMore, buf);
        buf.putInt(files.length);
        for (final StatefulFileDesc f : files) {
            IO.writeEnum(f.getStatus(), buf);
            IO.write(f.file.relPath, buf);
            buf.putLong(f.file.getSize());
            buf.putLong(f.file.getModTime());
            IO.writeSmallArray(f.file.getHash(), buf);
        }
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        ruleId = buf.getLong();
        hasMore = IO.readBool(buf);
        final int count = buf.getInt();
        // Every entry needs at least 16 bytes for size and modification time, so larger counts are
        // rejected before allocation; e.g. 160 remaining bytes allow at most 10 entries.
        if (count < 0 || count > buf.remaining() / 16) {
            throw new BufferUnderflowException();
        }
        files = new StatefulFileDesc[count];
        for (int i = 0; i < count; i++) {
            final FileStatus status = IO.readEnum(FileStatus.class, buf, null);
            final String relPath = IO.readString(buf);
            final long size = buf.getLong();
            final long modTime = buf.getLong();
            final byte[] hash = IO.readSmallArray(buf);

            // Fields are read into locals first, so a short buffer fails before this entry's
            // object is built.
            files[i] = new StatefulFileDesc(new FileDesc(relPath));
            files[i].setStatus(status);
            files[i].file.setSize(size);
            files[i].file.setModTime(modTime);
            files[i].file.setHash(hash);
        }
    }
}
