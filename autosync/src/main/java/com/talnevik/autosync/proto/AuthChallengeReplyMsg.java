/*
 * Client's reply in the login exchange, carrying its response to the server's challenge and its
 * own counter-challenge. For protocol versions above 6 it also carries the chosen authentication
 * mode. Both peers must construct it with the same version so the byte layout agrees.
 */
package com.talnevik.autosync.proto;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;

/**
 * Reply to the server's challenge as part of the login protocol.
 */
public class AuthChallengeReplyMsg implements Message {
    /**
     * Challenge response.
     */
    public byte[] srvChallengeResp;

    /**
     * Challenge for the server to calculate hash.
     */
    public int cltChallenge;

    /**
     * The selected operation mode.
     */
    public byte mode;

    private final short protocolVersion;

    public AuthChallengeReplyMsg(final short protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public byte getCode() {
        return Messages.AUTH_CHALLENGE_REPLY;
    }

    @Override
    public int encodedSize() {
        // Code byte, one length byte, the response bytes and a four-byte challenge, plus the mode
        // byte from version 7; e.g. a 32-byte response at version 7 gives 1+1+32+4+1 = 39.
        int result = 1 + 1 + srvChallengeResp.length + 4;
        if (protocolVersion > 6) {
            result += 1;
        }
        return result;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        IO.writeSmallArray(srvChallengeResp, buf);
        buf.putInt(cltChallenge);
        if (protocolVersion > 6) {
            buf.put(mode);
        }
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        srvChallengeResp = IO.readSmallArray(buf);
        cltChallenge = buf.getInt();
        // Older peers send no mode byte, so the reply is treated as plain SHA-1 mode.
        mode = protocolVersion > 6
            ? buf.get()
            : AuthChallengeMode.MODE_SHA1.value;
    }
}
