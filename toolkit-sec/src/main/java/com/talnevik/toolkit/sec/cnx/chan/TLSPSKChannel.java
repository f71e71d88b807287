/*
 * Client-side TCP channel that runs a TLS handshake authenticated only by pre-shared keys, using
 * the Bouncy Castle TLS API. open first sets up the socket, then runs a TlsClientProtocol over its
 * raw streams with a Client built from the provider and version. Only after the handshake succeeds
 * are the decrypted streams exposed as in and out, as the mode asks. The nested Client supplies
 * the version list, the cipher suites the crypto backend can perform, the TLS 1.2 identity and the
 * TLS 1.3 external keys, reading the provider when the handshake needs them.
 */
package com.talnevik.toolkit.sec.cnx.chan;

import com.talnevik.toolkit.cnx.ConnectionMode;
import com.talnevik.toolkit.cnx.chan.AbstractTCPChannel;
import com.talnevik.toolkit.sec.cnx.PSK;
import com.talnevik.toolkit.sec.cnx.PSKProvider;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.tls.AbstractTlsClient;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.BasicTlsPSKExternal;
import org.bouncycastle.tls.BasicTlsPSKIdentity;
import org.bouncycastle.tls.PRFAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsPSKExternal;
import org.bouncycastle.tls.TlsPSKIdentity;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsSecret;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

public class TLSPSKChannel extends AbstractTCPChannel {

	private final PSKProvider keyProvider;
	private final TLSVersion tlsVersion;
	private TlsClientProtocol protocol;

	public TLSPSKChannel(Socket socket, PSKProvider keyProvider, TLSVersion tlsVersion) {
		super(socket, null, null);
		this.keyProvider = keyProvider;
		this.tlsVersion = tlsVersion;
	}

	public TLSPSKChannel(SocketAddress remoteAddr, PSKProvider keyProvider, TLSVersion tlsVersion) {
		// An unconnected socket is created here and the remote address is handed to the base
		// class.
		super(new Socket(), null, remoteAddr);
		this.keyProvider = keyProvider;
		this.tlsVersion = tlsVersion;

	}

	@Override
	public void open(ConnectionMode mode, int connectionTimeout) throws IOException {
		initSocket(connectionTimeout);
		protocol = new TlsClientProtocol(sock.getInputStream(), sock.getOutputStream());
		// connect blocks until the handshake completes or throws, so on failure in and out are
		// never set.
		protocol.connect(new Client(keyProvider, tlsVersion));
		if (mode.isWrite()) {
			out = protocol.getOutputStream();
		}
		if (mode.isRead()) {
			in = protocol.getInputStream();
		}
	}

	@Override
	public void close() throws IOException {
		// protocol is still null if open was never called or failed before the handshake; closing
		// it first ends the TLS session before the base class closes the socket.
		if (protocol != null) {
			protocol.close();
		}
		super.close();
	}

	private static class Client extends AbstractTlsClient {

		private final PSKProvider keyProvider;
		private final ProtocolVersion[] supportedVersions;
		private final int[] cipherSuites;

		private Client(PSKProvider keyProvider, TLSVersion version) {
			// Each Client gets its own crypto backend with a fresh SecureRandom.
			super(new BcTlsCrypto(new SecureRandom()));
			this.keyProvider = keyProvider;
			supportedVersions = version.toSupportedVersions();
			cipherSuites = version.getPSKCipherSuites();
		}

		@Override
		protected ProtocolVersion[] getSupportedVersions() {
			return supportedVersions;
		}

		@Override
		protected int[] getSupportedCipherSuites() {
			// Drops suites the crypto backend cannot perform, so only usable ones are offered.
			return TlsUtils.getSupportedCipherSuites(getCrypto(), cipherSuites);
		}

		@Override
		public TlsPSKIdentity getPSKIdentity() {
			// Used for TLS 1.2 and older key exchange; the provider is read at handshake time, so
			// a key swapped there applies to later connections.
			PSK psk = keyProvider.forTLS12();
			return new BasicTlsPSKIdentity(psk.identity(), psk.key());
		}

		@Override
		public Vector getExternalPSKs() {
			// Every listed key is offered for TLS 1.3, each bound to HKDF-SHA256; an empty list
			// offers none.
			List<PSK> list = keyProvider.forTLS13();
			Vector<TlsPSKExternal> vec = new Vector<>(list.size());
			for (PSK psk : list) {
				TlsSecret secret = getCrypto().createSecret(psk.key());
				vec.add(new BasicTlsPSKExternal(psk.identity(), secret, PRFAlgorithm.tls13_hkdf_sha256));
			}
			return vec;
		}

		@Override
		public TlsAuthentication getAuthentication() throws IOException {
			// Reached only if the handshake asks for certificate-based server authentication,
			// which this PSK-only client does not support, so it aborts with an internal_error
			// alert.
			throw new TlsFatalAlert(AlertDescription.internal_error);
		}

	}
}
