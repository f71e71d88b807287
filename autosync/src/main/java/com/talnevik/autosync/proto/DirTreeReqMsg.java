/*
 * Encodes a request for a directory tree: a root path followed by a depth, written after the
 * message code byte.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class DirTreeReqMsg implements Message {

    public String rootPath;
    public short depth;


    @Override
    public byte getCode() {
        return Messages.DIR_TREE_REQ;
    }

    @Override
    public int encodedSize() {
        // Code byte, encoded path, and a signed 2-byte depth.
        return 1 + IO.encodedLength(rootPath) + 2;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        IO.write(rootPath, buf);
        buf.putShort(depth);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        // The code byte is not read here, so reading starts at the path, in the same order writeTo
        // wrote it.
        rootPath = IO.readString(buf);
        depth = buf.getShort();
    }
}
