/**
 * TLS channels authenticated by pre-shared keys, over BouncyCastle.
 */
module com.talnevik.toolkit.sec {
	exports com.talnevik.toolkit.sec.cnx;
	exports com.talnevik.toolkit.sec.cnx.chan;
	requires com.talnevik.toolkit;
	requires org.bouncycastle.tls;
}
