/*
 * Carries one hash as a small array; encodedSize counts the code byte, one length byte and the
 * hash bytes, so hash must be non-null.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class FileHashMsg implements Message {
    public byte[] hash;

    @Override
    public byte getCode() {
        return Messages.FILE_HASH;
    }

    @Override
    public int encodedSize() {
        return 1 + 1 + hash.length;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        IO.writeSmallArray(hash, buf);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        hash = IO.readSmallArray(buf);
    }
}
