/*
 * Picks the protocol version to speak: the lower of the server's version and Protocol.VERSION, so
 * a server at 3 with a local 5 gives 3.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.proto.Protocol;

public class ClientUtil {
	public static short getCommonProtocol(final ServerDescriptor srv) {
		return srv.getProtocolVersion() >= Protocol.VERSION ? Protocol.VERSION
				: srv.getProtocolVersion();
	}
}
