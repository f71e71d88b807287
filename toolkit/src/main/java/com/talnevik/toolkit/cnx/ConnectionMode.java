package com.talnevik.toolkit.cnx;

/**
 * The directions a connection or channel is opened for.
 */
public enum ConnectionMode
{
	READ(true, false),
	WRITE(false, true),
	READ_WRITE(true, true);

	private final boolean read;
	private final boolean write;

	ConnectionMode(boolean read, boolean write)
	{
		this.read = read;
		this.write = write;
	}

	public boolean isRead()
	{
		return read;
	}

	public boolean isWrite()
	{
		return write;
	}
}
