/*
 * Server's login acknowledgement carrying the accepted client id and an optional response to the
 * client's challenge.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

public class LoginAckMsg implements Message {

    /**
     * Client id acknowledged by the server.
     */
    public long clientId;

    /**
     * Challenge response, may be null.
     */
    public byte[] cltChallengeResp;

    @Override
    public byte getCode() {
        return Messages.LOGIN_ACK;
    }

    @Override
    public int encodedSize() {
        // A null response counts as the length byte alone; e.g. a 32-byte SHA-256 response gives
        // 1+8+1+32 = 42.
        return 1 + 8 + 1 + (cltChallengeResp != null ? cltChallengeResp.length : 0);
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putLong(clientId);
        IO.writeSmallArray(cltChallengeResp, buf);
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        clientId = buf.getLong();
        cltChallengeResp = IO.readSmallArray(buf);
    }
}
