package com.talnevik.autosync.server;

import java.nio.ByteBuffer;

public interface Session
{
	/**
	 * the implementation should carefully decide whether the data can be changed after this method returns
	 */
	Session handleMessage(int msgType, ByteBuffer b, byte flags);

	void close();
}
