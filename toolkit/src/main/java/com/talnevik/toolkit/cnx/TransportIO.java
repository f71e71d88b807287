/*
 * Frame header sizes, and a helper that sizes a buffer for a message.
 */
package com.talnevik.toolkit.cnx;

public class TransportIO
{
	public static int TCP_HEADER_SIZE = 4;
	public static int UDP_HEADER_SIZE = 8;

	public static int normalizeBufferSize(int bufferSize, int alignment, int maxBufferSize, Object logTag)
	{
		int newBufferSize;

		if (bufferSize <= alignment)
		{
			newBufferSize = alignment;
		}
		else if (bufferSize < maxBufferSize)
		{
			int remainder = bufferSize % alignment;
			// Rounds up to a multiple of alignment, capped at maxBufferSize; e.g. 100 with
			// alignment 64 and max 1024 gives 128.
			newBufferSize = (remainder > 0) ? Math.min(bufferSize + alignment - remainder, maxBufferSize) : bufferSize;
		}
		else if (bufferSize > maxBufferSize)
		{
			throw new RuntimeException(logTag + " Message too big (" + bufferSize + ")!");
		}
		else
		{
			newBufferSize = bufferSize;
		}

		return newBufferSize;
	}
}
