/*
 * Wire message: writeTo emits its code byte first, and readFrom parses what follows it.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.cnx.writer.Writable;

import java.nio.ByteBuffer;

public interface Message extends Writable, Messages {

    byte getCode();

    void readFrom(ByteBuffer buf);
}
