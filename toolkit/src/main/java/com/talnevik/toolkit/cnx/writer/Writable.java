package com.talnevik.toolkit.cnx.writer;

import java.nio.ByteBuffer;

/**
 * A message that can encode itself into a buffer.
 */
public interface Writable {

    /**
     * @return the exact number of bytes writeTo puts
     */
    int encodedSize();

    void writeTo(ByteBuffer buf);
}
