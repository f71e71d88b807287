package com.talnevik.autosync.server.admin;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.ConnectionMode;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.cnx.chan.TCPChannelImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A client for AdminServer, administration server of SyncMyDroid.
 *
 */
public class AdminClient {

    private final InetSocketAddress addr;
    private final AdminIO  io;


    /**
     * Create an AdminClient connecting to the specified address and port.
     * @param address the IP of the AdminServer
     * @param port TCP port to connect to
     */
    public AdminClient(InetAddress address, int port) {
        addr = new InetSocketAddress(address, port);
        io = new AdminIO();
    }

    /**
     * Send the specified command and return the server response.
     * @param command the command to send. See {@link AdminServer.Command}.
     * @return one of the {@link AdminServer.Response}.
     * @throws IOException if an error occurs
     */
    public String execute(String command) throws IOException {
        TCPChannel chan = null;
        try {
            chan = new TCPChannelImpl(addr);
            chan.setReadTimeout(AdminServer.TIMEOUT);
            chan.open(ConnectionMode.READ_WRITE, AdminServer.TIMEOUT);

            io.sendLine(command, chan);
            return io.readLine(chan);

        } finally {
            Close.close(chan);
        }
    }
}
