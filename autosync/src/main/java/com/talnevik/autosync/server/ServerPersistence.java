/*
 * Stores the server's identity and one record per client as small binary files under a save
 * directory: srv.data holds the server id and password hashes, and each client gets a file named
 * after its id in hex with a .clt suffix. Every save writes the short VERSION first, and every
 * load passes the stored version through IO.readVersion with the range 1 to VERSION. Fields added
 * in later versions are read back as null or 0 from older files. Each writer and its reader must
 * keep the same field order, and every stream is closed in a finally block even when reading or
 * writing throws.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.ServerSecret;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.IO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.UUID;

public class ServerPersistence
{
	private static final short VERSION = 3;


	public static File getClientDir(File saveDir, long clientId)
	{
		// The directory name is the id in hex, so client 255 maps to "ff"; mkdirs runs on every
		// call and leaves an existing directory as it is.
		File dir = new File(saveDir, Long.toHexString(clientId));
		dir.mkdirs();
		return dir;
	}

	public static void saveStatus(File saveDir, ServerStatus status) throws IOException
	{
		File srvFile = new File(saveDir, "srv.data");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(srvFile));
		try
		{
			// Layout is version, server id, SHA-1 array, SHA-256 array; readPassword depends on
			// this order.
			out.writeShort(VERSION);
			IO.writeId(status.serverId, out);
			writePassword(status.password, out);
		}
		finally
		{
			Close.close(out);
		}
	}

	private static void writePassword(ServerSecret password, DataOutputStream out) throws IOException
	{
		byte[] sha1 = null;
		byte[] sha256 = null;
		// A null password is passed on as two null arrays, so the file still has both array slots.
		if (password != null)
		{
			sha1 = password.sha1();
			sha256 = password.sha256();
		}

		IO.writeSmallArray(sha1, out);
		IO.writeSmallArray(sha256, out);
	}

	public static ServerStatus loadStatus(File saveDir) throws IOException
	{
		File srvFile = new File(saveDir, "srv.data");
		// A missing srv.data yields null rather than an exception, which callers treat as no
		// stored status.
		if (!srvFile.exists())
		{
			return null;
		}

		DataInputStream in = new DataInputStream(new FileInputStream(srvFile));
		try
		{
			final short version = IO.readVersion(in, (short) 1, VERSION, srvFile);
			final UUID serverId = IO.readId(in);
			final ServerSecret password = readPassword(in, version);

			return new ServerStatus(serverId, password);
		}
		finally
		{
			Close.close(in);
		}
	}

	private static ServerSecret readPassword(final DataInputStream in, final short version) throws IOException
	{
		final byte[] sha1 = IO.readSmallArray(in);
		// Only version 3 files carry the SHA-256 array, so a srv.data written at version 2 loads
		// with sha256 set to null.
		final byte[] sha256 = version > 2 ? IO.readSmallArray(in) : null;

		return new ServerSecret(sha1, sha256);
	}


	public static void saveClient(File saveDir, ClientStatus client) throws IOException
	{
		// Client 26 is saved as "1a.clt", the same hex name that getClientDir and deleteClient
		// use.
		File cltFile = new File(saveDir, Long.toHexString(client.id) + ".clt");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(cltFile));
		try
		{
			out.writeShort(VERSION);
			out.writeLong(client.id);
			IO.write(client.name, out);
			out.writeShort(client.protocolVersion);
		}
		finally
		{
			Close.close(out);
		}
	}

	public static void deleteClient(File saveDir, long clientId)
	{
		final File dir = new File(saveDir, Long.toHexString(clientId));
		// File.delete only removes an empty directory, so the .clt record is removed only when
		// that directory deletion succeeds.
		if (dir.delete())
		{
			final File clt = new File(saveDir, Long.toHexString(clientId) + ".clt");
			clt.delete();
		}
	}

	public static ClientStatus[] loadClients(File saveDir) throws IOException
	{
		File[] cltFiles = saveDir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".clt");
			}
		});

		// listFiles returns null when saveDir is not a directory or cannot be listed, which gives
		// an empty array here.
		ClientStatus[] clients = cltFiles != null ? new ClientStatus[cltFiles.length] : new ClientStatus[0];
		for (int i = 0; i < clients.length; i++)
		{
			clients[i] = readClient(cltFiles[i]);
		}
		return clients;
	}

	private static ClientStatus readClient(File cltFile) throws IOException
	{
		DataInputStream in = new DataInputStream(new FileInputStream(cltFile));
		try
		{
			short version = IO.readVersion(in, (short) 1, VERSION, cltFile);
			final long id = in.readLong();
			final String name = IO.readString(in);
			// Version 1 client files have no protocol version, so 0 is used for them.
			final short protocolVersion = version > 1 ? in.readShort() : (short) 0;
			return new ClientStatus(id, name, protocolVersion);
		}
		finally
		{
			Close.close(in);
		}
	}
}
