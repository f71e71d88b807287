/*
 * Names the TLS protocol ranges a PSK channel may negotiate and maps each to Bouncy Castle version
 * lists and PSK cipher suites. Client and server channels both build their handshake settings from
 * one of these constants.
 */
package com.talnevik.toolkit.sec.cnx.chan;

import com.talnevik.toolkit.Arr;

import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ProtocolVersion;

public enum TLSVersion {
	TLS_11_12,
	TLS_12,
	TLS_12_13,
	TLS_13;

	ProtocolVersion[] toSupportedVersions() {
		return switch (this) {
		// Versions are listed newest first.
		case TLS_11_12 -> new ProtocolVersion[] { ProtocolVersion.TLSv12, ProtocolVersion.TLSv11 };
		case TLS_12 -> ProtocolVersion.TLSv12.only();
		case TLS_12_13 -> new ProtocolVersion[] { ProtocolVersion.TLSv13, ProtocolVersion.TLSv12 };
		case TLS_13 -> ProtocolVersion.TLSv13.only();
		};
	}

    int[] getPSKCipherSuites() {
    	return switch (this) {
    	// TLS 1.1 and 1.2 share one suite list.
    	case TLS_11_12, TLS_12 -> PSK_CIPHER_SUITES_12;
    	case TLS_12_13 -> PSK_CIPHER_SUITES_12_13;
    	case TLS_13 -> PSK_CIPHER_SUITES_13;
    	};
    }

    /**
     * Each TLS 1.2 suite combines the key with an ephemeral ECDHE or DHE exchange rather than
     * using the key alone.
     */
    private static final int[] PSK_CIPHER_SUITES_12 = {
    	CipherSuite.TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256,
        CipherSuite.TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256,
        CipherSuite.TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA,
        CipherSuite.TLS_DHE_PSK_WITH_CHACHA20_POLY1305_SHA256,
        CipherSuite.TLS_DHE_PSK_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_DHE_PSK_WITH_AES_128_CBC_SHA256,
        CipherSuite.TLS_DHE_PSK_WITH_AES_128_CBC_SHA
    };

    private static final int[] PSK_CIPHER_SUITES_13 = {
            CipherSuite.TLS_CHACHA20_POLY1305_SHA256,
            CipherSuite.TLS_AES_128_GCM_SHA256,
            CipherSuite.TLS_AES_128_CCM_SHA256,
            CipherSuite.TLS_AES_128_CCM_8_SHA256
        };
    /**
     * Declared after both arrays it joins because static fields initialize in textual order, and
     * an earlier declaration would read null; TLS 1.3 suites come first.
     */
    private static final int[] PSK_CIPHER_SUITES_12_13 = Arr.concat(PSK_CIPHER_SUITES_13, PSK_CIPHER_SUITES_12);

}
