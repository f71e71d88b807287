package com.talnevik.autosync.proto;

/**
 * Modes of challenge-response authentication.
 */
public enum AuthChallengeMode {
    /**
     * SHA-1 digest of the SHA-1 server secret. Always supported, since its value is zero.
     */
    MODE_SHA1((byte) 0x00),
    /**
     * SHA-256 digest of the SHA-1 server secret.
     */
    MODE_SHA256_SHA1((byte) 0x01),
    /**
     * SHA-256 digest of the SHA-256 server secret.
     */
    MODE_SHA256((byte) 0x02);

    /**
     * The bit this mode occupies in a mode mask. Apart from MODE_SHA1's zero, each value is a
     * distinct single bit, which isSupported relies on.
     */
    public final byte value;

    AuthChallengeMode(final byte value) {
        this.value = value;
    }

    /**
     * True when every bit of this mode is set in the mask. Example: mask 0x01 supports
     * MODE_SHA256_SHA1 but not MODE_SHA256 (0x02), while mask 0x00 still supports MODE_SHA1.
     */
    public boolean isSupported(final byte modes) {
        return (modes & value) == value;
    }
}
