package com.talnevik.autosync.server;

import java.nio.ByteBuffer;

public interface Session
{
	/**
	 * the implementation should carefully decide whether the data can be changed after this method returns
	 */
	Session handleMessage(int size, ByteBuffer buffer, byte type);

	void close();
}
