package com.talnevik.toolkit.sec.cnx.chan;

import org.bouncycastle.tls.TlsPSKIdentityManager;

/**
 * Server-side TLS 1.2 key lookup: one key, whatever identity the client sends.
 */
public class TLS12PSKManager implements TlsPSKIdentityManager {

	private final byte[] key;

	public TLS12PSKManager(byte[] key) {
		this.key = key;
	}

	@Override
	public byte[] getHint() {
		return null;
	}

	@Override
	public byte[] getPSK(byte[] identity) {
		return key;
	}
}
