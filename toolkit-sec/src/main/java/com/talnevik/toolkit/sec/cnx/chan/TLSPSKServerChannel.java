/*
 * Server-side counterpart of the PSK client channel. open sets up the accepted socket, runs a
 * blocking TlsServerProtocol handshake with the nested Server, then exposes the decrypted streams
 * as the mode asks. The Server offers the configured versions and the usable suites. TLS 1.2
 * clients are checked against the provider's single key. For TLS 1.3, the first provider key whose
 * identity the client listed is used.
 */
package com.talnevik.toolkit.sec.cnx.chan;

import com.talnevik.toolkit.cnx.ConnectionMode;
import com.talnevik.toolkit.cnx.chan.AbstractTCPChannel;
import com.talnevik.toolkit.sec.cnx.PSK;
import com.talnevik.toolkit.sec.cnx.PSKProvider;

import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.tls.AbstractTlsServer;
import org.bouncycastle.tls.BasicTlsPSKExternal;
import org.bouncycastle.tls.PRFAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.PskIdentity;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsPSKExternal;
import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsSecret;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

public class TLSPSKServerChannel extends AbstractTCPChannel {

	private final PSKProvider keyProvider;
	private final TLSVersion tlsVersion;
	private TlsServerProtocol protocol;

	public TLSPSKServerChannel(Socket sock, PSKProvider keyProvider, TLSVersion tlsVersion) {
		super(sock, null, null);
		this.keyProvider = keyProvider;
		this.tlsVersion = tlsVersion;
	}

	@Override
	public void open(ConnectionMode mode, int connectionTimeout) throws IOException {
		initSocket(connectionTimeout);
		protocol = new TlsServerProtocol(sock.getInputStream(), sock.getOutputStream());
		// accept blocks until the client completes the handshake or it fails; on failure no
		// streams are set.
		protocol.accept(new Server(keyProvider, tlsVersion));
		if (mode.isWrite()) {
			out = protocol.getOutputStream();
		}
		if (mode.isRead()) {
			in = protocol.getInputStream();
		}
	}

	@Override
	public void close() throws IOException {
		if (protocol != null) {
			protocol.close();
		}
		super.close();
	}

	private static class Server extends AbstractTlsServer {

		private final PSKProvider keyProvider;
		private final ProtocolVersion[] supportedVersions;
		private final int[] cipherSuites;

		public Server(PSKProvider keyProvider, TLSVersion version) {
			// Each Server gets its own crypto backend with a fresh SecureRandom.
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
			return TlsUtils.getSupportedCipherSuites(getCrypto(), cipherSuites);
		}

		@Override
		public TlsPSKIdentityManager getPSKIdentityManager() {

			PSK psk = keyProvider.forTLS12();
			// Only the key bytes are passed on; the TLS 1.2 identity from the provider is not used
			// here.
			return new TLS12PSKManager(psk.key());
		}

		@Override
		public TlsPSKExternal getExternalPSK(Vector identities) {
			// Provider order decides the match: with provider keys A, B and a client offering B,
			// A, key A is chosen.
			for (PSK psk : keyProvider.forTLS13()) {
				if (findIdentity(psk.identity(), identities)) {
					TlsSecret secret = getCrypto().createSecret(psk.key());
					return new BasicTlsPSKExternal(psk.identity(), secret, PRFAlgorithm.tls13_hkdf_sha256);
				}
			}
			// null means no shared external key, so the handshake has no TLS 1.3 PSK to use.
			return null;
		}

		@Override
		public TlsCredentials getCredentials() {
			// No certificate or key pair is provided, leaving only PSK suites negotiable.
			return null;
		}

		private boolean findIdentity(byte[] id, Vector<PskIdentity> identities) {
			for (PskIdentity identity : identities) {
				// Arrays.equals compares contents; == on arrays would only match the same array
				// object.
				if (Arrays.equals(id, identity.getIdentity())) {
					return true;
				}
			}
			return false;
		}

	}
}
