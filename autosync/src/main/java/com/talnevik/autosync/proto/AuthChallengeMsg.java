package com.talnevik.autosync.proto;

import java.nio.ByteBuffer;

/**
 * Server sends this packet as part of the login protocol.
 */
public class AuthChallengeMsg implements Message {
    /**
     * Challenge for the client to calculate hash.
     */
    public int srvChallenge;

    /**
     * Supported operation modes (added in version 7).
     */
    public byte supportedModes;

    /**
     * Decides whether the modes byte is on the wire. encodedSize, writeTo and readFrom must all
     * test it the same way.
     */
    private final short protocolVersion;

    public AuthChallengeMsg(final short protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public byte getCode() {
        return Messages.AUTH_CHALLENGE;
    }

    @Override
    public int encodedSize() {
        // Code byte plus 4-byte challenge, then one modes byte above version 6: 5 bytes at version
        // 6, 6 bytes at version 7.
        int result = 1 + 4;
        if (protocolVersion > 6) {
            result += 1;
        }
        return result;
    }

    @Override
    public void writeTo(final ByteBuffer buf) {
        buf.put(getCode());
        buf.putInt(srvChallenge);
        if (protocolVersion > 6) {
            buf.put(supportedModes);
        }
    }

    @Override
    public void readFrom(final ByteBuffer buf) {
        srvChallenge = buf.getInt();
        // Peers at version 6 or below send no modes byte, so they are treated as offering only
        // MODE_SHA1.
        supportedModes = protocolVersion > 6
            ? buf.get()
            : AuthChallengeMode.MODE_SHA1.value;
    }
}
