package com.talnevik.toolkit.cnx.writer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Payload buffer of one outgoing message; room for the transport header is kept in front of it.
 */
public class MsgBuffer {

    final ByteBuffer buf;

    MsgBuffer(ByteBuffer buf) {
        this.buf = buf;
    }

    public void put(byte b) {
        buf.put(b);
    }

    /**
     * Reads until count bytes are read or the end of the file is reached.
     *
     * @return the number of bytes read, less than count only at the end of the file
     */
    public int readFrom(FileChannel chan, int count) throws IOException {
        int limit = buf.limit();
        buf.limit(buf.position() + count);
        int total = 0;
        try {
            while (buf.hasRemaining()) {
                int n = chan.read(buf);
                if (n < 0) break;
                total += n;
            }
        } finally {
            buf.limit(limit);
        }
        return total;
    }
}
