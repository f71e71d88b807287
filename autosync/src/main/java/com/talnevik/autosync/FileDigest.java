package com.talnevik.autosync;

import com.talnevik.toolkit.Close;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class for calculating hash values of a file
 */
public class FileDigest {

	private static final int BUFFER_SIZE = 64 * 1024;
	private final ByteBuffer buf = ByteBuffer.allocate(BUFFER_SIZE);
	/**
	 * Each instance holds one digest and one buffer, so it must not be shared between threads.
	 */
	private final MessageDigest digest;

	public FileDigest() throws NoSuchAlgorithmException {

		this.digest = getDigest();
	}

	/**
	 * Calculates hash value of a given file
	 *
	 * @param file a file we need to calculate a hash of
	 * @return a hash value of the specified file
	 * @throws IOException if failed to read a file
	 */
	public byte[] computeHash(File file) throws IOException {

		FileChannel fChannel = new FileInputStream(file).getChannel();
		try {
			// The loop stops on end of file (-1) and also on a zero-byte read.
			while (fChannel.read(buf) > 0) {
				buf.flip();
				digest.update(buf);
				buf.clear();
			}
		}
		catch (IOException e) {
			// The partial data is dropped, so the next file's hash starts clean.
			digest.reset();
			throw e;
		}
		finally {
			Close.close(fChannel);
		}
		// digest() also resets the digest, so the same instance can hash the next file.
		return digest.digest();
	}

	/**
	 * @return a digest instance for SHA-1 algorithm
	 * @throws NoSuchAlgorithmException if our JRE doesn't support SHA-1 hashing algorithm
	 */
	public static MessageDigest getDigest() throws NoSuchAlgorithmException {

		return MessageDigest.getInstance("SHA-1");
	}
}
