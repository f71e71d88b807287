/*
 * Returns the fixed keys given at construction.
 */
package com.talnevik.toolkit.sec.cnx;

import java.util.List;

public class SimplePSKProvider implements PSKProvider {

	private final PSK tls12psk;
	private final List<PSK> tls13psk;

	/**
	 * The one key serves TLS 1.2 and, as an immutable single-entry list, TLS 1.3.
	 */
	public SimplePSKProvider(PSK psk) {
		tls12psk = psk;
		tls13psk = List.of(psk);
	}

	public SimplePSKProvider(PSK tls12psk, List<PSK> tls13psk) {
		this.tls12psk = tls12psk;
		this.tls13psk = tls13psk;
	}

	@Override
	public PSK forTLS12() {
		return tls12psk;
	}

	@Override
	public List<PSK> forTLS13() {
		return tls13psk;
	}

}
