/*
 * Reads one type byte and compares it with the expected message's code; on a mismatch it logs a
 * warning, skips the rest of that message and returns false.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.log.Log;

import java.nio.ByteBuffer;

public class MsgUtil {
    public static boolean checkMessageType(int size, final ByteBuffer buffer, final Message msg, final Log log) {
        byte code = buffer.get();

        if (code != msg.getCode()) {
            log.w("Wrong message type received: ", code);
            // size counts the code byte already read, hence the minus one.
            buffer.position(buffer.position() + size - 1);
            return false;
        }

        return true;
    }
}
