package com.talnevik.autosync.server.admin;

import com.talnevik.autosync.server.SyncSrvContext;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.AbstractServer;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptor;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptorImpl;
import com.talnevik.toolkit.cnx.ConnectionMode;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The Administration server, on port 42100 (default SyncMyDroid admin port).
 * <p>
 *     It receives commands and then close client connexion. At most MAX_BATCH_SIZE
 *     commands are processed in a batch, then the connexion is closed.
 *     Unrecognised commands are ignored: AdminServer will wait for the client
 *     to close the connexion.
 * </p>
 *
 */
public class AdminServer extends AbstractServer {

    private static final Log log = Logr.get(AdminServer.class);

    static final int TIMEOUT = 2000;
    static final int MAX_BATCH_SIZE = 5;

    /**
     * Commands that can be sent to the AdminServer.
     * Each command is a constant string.
     */

    public interface Command {
        String STATUS = "STATUS";
    }

    /**
     * Server response, each constant is associated to a command string.
     */

    public interface Response {
        String UP = "UP";
    }

    private final SyncSrvContext ctx; //TODO still useful ?
    private final AdminIO io;

    public AdminServer(SyncSrvContext ctx, BlockingCnxAcceptor acceptor) throws IOException {
        super("port:"+acceptor.getLocalPort(), acceptor, null);
        this.ctx = ctx;
        this.io = new AdminIO();
    }

    @Override
    protected void onNewConnection(TCPChannel chan) throws Exception {
        chan.setReadTimeout(TIMEOUT);
        chan.open(ConnectionMode.READ_WRITE, TIMEOUT);

        for (int i=0; i < MAX_BATCH_SIZE; ++i) {
            String cmd = readCommand(chan);
            if (cmd == null) {
                //connexion closed or we want to close it
                Close.close(chan);
                return;
            }
            log.i("Received command: ", cmd);
            processCommand(cmd, chan);
        }
        //batch size exceeded: wait for client to close the connexion before exiting.
        io.waitForClose(chan);
    }

    private String readCommand(TCPChannel chan) {
        try {
            return io.readLine(chan);
        } catch (IOException e) {
            log.d("Connexion lost", e);
            return null;
        }
    }

    private void processCommand(String cmd, TCPChannel chan) throws IOException {
        switch (cmd.toUpperCase()) {
            case Command.STATUS:
                io.sendLine(Response.UP, chan);
                break;
            default:
                log.w("Unknown command: ", cmd);
        }
    }

    public static AdminServer build(SyncSrvContext ctx, int port, boolean localAccessOnly)
            throws IOException {
        BlockingCnxAcceptor acceptor = new BlockingCnxAcceptorImpl();
        acceptor.open(localAccessOnly ? InetAddress.getLoopbackAddress() : null,
                      port);
        return new AdminServer(ctx, acceptor);
    }
}
