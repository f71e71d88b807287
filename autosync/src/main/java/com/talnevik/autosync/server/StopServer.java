/*
 * Stops the server process recorded in ServerMain's PID file.
 */
package com.talnevik.autosync.server;

import com.talnevik.toolkit.j.pid.PID;

public class StopServer
{

	public static void main(String[] args) throws Exception
	{
		final PID pid = new PID("Server", ServerMain.PID_FILE);
		pid.stopProcess();
	}

}
