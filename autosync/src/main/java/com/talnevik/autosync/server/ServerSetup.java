/*
 * Command-line tool for server maintenance: the first argument picks a command and the optional
 * second one names a properties file, otherwise ServerMain's default autosync_server.properties
 * path is used. A missing config file falls back to a default ServerConfig. PRINT_STATUS reports
 * from the PID file, CHANGE_PASSWORD rewrites srv.data through ServerPersistence, and
 * DELETE_SAVEDIR removes the configured save directory.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.ServerSecret;
import com.talnevik.autosync.gui.PasswordDialog;
import com.talnevik.autosync.server.cfg.ServerConfig;
import com.talnevik.toolkit.FS;
import com.talnevik.toolkit.Str;
import com.talnevik.toolkit.j.pid.PID;
import com.talnevik.toolkit.j.pid.PIDException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class ServerSetup
{
	/**
	 * manages password etc ...
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			// With no arguments the tool exits without doing anything; an unknown command also
			// falls through the switch silently.
			return;
		}


		final Path cfgPath = args.length > 1 ? Paths.get(args[1]) : ServerMain.getDefaultPath("autosync_server.properties");
		ServerConfig cfg;
		try
		{
			cfg = ServerConfig.load(cfgPath.toFile());
		}
		catch (FileNotFoundException e)
		{
			cfg = new ServerConfig();
		}

		switch (args[0])
		{
			case Command.PRINT_STATUS:
				printStatus();
				break;
			case Command.CHANGE_PASSWORD:
				changePassword(cfg);
				break;
			case Command.DELETE_SAVEDIR:
				if (!FS.deleteDir(cfg.saveDir.toFile()))
				{
					System.err.println("Failed to delete " + cfg.saveDir.toFile().getAbsolutePath());
				}
				break;
		}
	}

	private static void printStatus()
	{
		try
		{
			PID pid = new PID(ServerMain.NAME, ServerMain.PID_FILE);
			long current = pid.getCurrent();
			// A current PID of -1 is reported as stopped.
			if (current == -1)
			{
				print(ServerMain.NAME + " is stopped.");
			}
			else
			{
				print(ServerMain.NAME + " is running (PID=" + current + ").");
			}
		}
		catch (PIDException e)
		{
			print(ServerMain.NAME + " status unknown. (" + e.toString() + ")");
		}
	}

	/**
	 * Frames the message with rows of asterisks as long as it, so a 13-character message gets 13
	 * stars above and below.
	 */
	private static void print(String info)
	{
		StringBuilder dots = new StringBuilder(info.length());
		for (int i = 0; i < info.length(); i++)
		{
			dots.append('*');
		}
		final String line = dots.toString();
		System.out.println();
		System.out.println(line);
		System.out.println(info);
		System.out.println(line);
	}

	/**
	 * Compile-time String constants, which lets them serve as switch case labels.
	 */
	private interface Command
	{
		String PRINT_STATUS = "PRINT_STATUS";
		String CHANGE_PASSWORD = "CHANGE_PASSWORD";
		String DELETE_SAVEDIR = "DELETE_SAVEDIR";
	}

	private static void changePassword(final ServerConfig cfg) throws Exception
	{
		final File saveDir = cfg.saveDir.toFile();
		// Created first so that saveStatus can write srv.data into it.
		saveDir.mkdirs();
		ServerStatus status = ServerPersistence.loadStatus(saveDir);
		// An existing server id is kept, since the secret is derived from both the password and
		// that id; only a first setup creates a new random UUID.
		UUID serverId = status != null ? status.serverId : UUID.randomUUID();

		String passwd;
		if (cfg.headless)
		{
			passwd = ServerMain.readPassword();
		}
		else
		{
			passwd = (String) PasswordDialog.createForPasswordChange().get();
		}
		// An empty or null entry leaves srv.data untouched.
		if (Str.emptyOrNull(passwd))
		{
			System.out.println("Password NOT changed!");
			return;
		}
		ServerSecret password = ServerSecret.buildFrom(passwd, serverId);

		ServerPersistence.saveStatus(saveDir, new ServerStatus(serverId, password));
		System.out.println("Password changed.");
	}

}
