/*
 * Computes and checks login challenge responses: each response is a digest of a server secret
 * followed by a challenge integer. The static build method picks the digest and the secret from
 * the modes the client allows and the secrets the server holds. supportedModes advertises the
 * server's modes as a bit set. A solver reuses one MessageDigest, so a single instance must not be
 * used from several threads at once.
 */
package com.talnevik.autosync.proto;

import com.talnevik.autosync.ServerSecret;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class AuthChallengeSolver {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] secret;
    private final MessageDigest digest;
    private final AuthChallengeMode mode;

    private AuthChallengeSolver(final byte[] secret, final String algo,
                                final AuthChallengeMode mode) throws NoSuchAlgorithmException {
        this.secret = secret;
        this.digest = MessageDigest.getInstance(algo);
        this.mode = mode;
    }

    public AuthChallengeMode getMode() {
        return mode;
    }

    public byte[] solveChallenge(final int cltChallenge) {
        digest.reset();
        digest.update(secret);
        // Feeds the challenge most significant byte first; e.g. 0x01020304 adds bytes 01, 02, 03,
        // 04 after the secret.
        digest.update((byte) (cltChallenge >>> 24));
        digest.update((byte) (cltChallenge >>> 16));
        digest.update((byte) (cltChallenge >>> 8));
        digest.update((byte) cltChallenge);
        return digest.digest();
    }

    public boolean validateResponse(final int cltChallenge, final byte[] cltChallengeResp) {
        // Recomputes the expected digest and compares byte for byte; a null response gives false.
        return Arrays.equals(cltChallengeResp, solveChallenge(cltChallenge));
    }

    public static int challenge() {
        return RANDOM.nextInt();
    }

    public static byte supportedModes(final ServerSecret serverSecret) {
        byte result = 0;
        if (serverSecret.hasSha256()) {
            result |= AuthChallengeMode.MODE_SHA256.value;
        }
        if (serverSecret.hasSha1()) {
            // MODE_SHA1 has value zero, so it cannot appear as a bit here and passes isSupported
            // for any mode byte.
            result |= AuthChallengeMode.MODE_SHA256_SHA1.value;
        }
        return result;
    }

    public static AuthChallengeSolver build(final byte clientMode, final ServerSecret serverSecret) {
        // Tries the strongest mode first; e.g. client modes 0x03 with both secrets choose
        // MODE_SHA256, while client modes 0x01 against a server holding only a SHA-256 secret fall
        // through to the exception.
        if (serverSecret.hasSha256() && AuthChallengeMode.MODE_SHA256.isSupported(clientMode)) {
            return buildSha256Solver(serverSecret.sha256(), AuthChallengeMode.MODE_SHA256);
        } else if (serverSecret.hasSha1() && AuthChallengeMode.MODE_SHA256_SHA1.isSupported(clientMode)) {
            return buildSha256Solver(serverSecret.sha1(), AuthChallengeMode.MODE_SHA256_SHA1);
        } else if (serverSecret.hasSha1() && AuthChallengeMode.MODE_SHA1.isSupported(clientMode)) {
            return buildSha1Solver(serverSecret.sha1(), AuthChallengeMode.MODE_SHA1);
        } else {
            throw new ProtocolException(Errors.UNSUPPORTED_AUTH_MODE);
        }
    }

    public static AuthChallengeSolver buildSha1Solver(final byte[] secret, final AuthChallengeMode mode) {
        try {
            return new AuthChallengeSolver(secret, "SHA-1", mode);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static AuthChallengeSolver buildSha256Solver(final byte[] secret, final AuthChallengeMode mode) {
        try {
            return new AuthChallengeSolver(secret, "SHA-256", mode);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
