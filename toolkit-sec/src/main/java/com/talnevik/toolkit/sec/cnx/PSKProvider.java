/*
 * Supplies one key for TLS 1.2 and a list for TLS 1.3.
 */
package com.talnevik.toolkit.sec.cnx;

import java.util.List;

public interface PSKProvider {

	PSK forTLS12();

	List<PSK> forTLS13();
}
