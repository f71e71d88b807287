/*
 * Asks a server for its named user directories and delivers them as a name-to-path map. doExecute
 * connects with the inner MsgHandler and logs in with the manager's client name. After the login
 * ack, the handler sends a user-dirs request and turns the reply into the map. onSuccess and
 * onError only close the connection, and onDisconnect then reports either the stored map or the
 * close cause.
 */
package com.talnevik.autosync.client.fs;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.client.ClientUtil;
import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.autosync.client.SyncManager;
import com.talnevik.autosync.proto.ErrorMsg;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.LoginAckMsg;
import com.talnevik.autosync.proto.LoginMsg;
import com.talnevik.autosync.proto.Message;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.Sessions;
import com.talnevik.autosync.proto.SwitchProtocolMsg;
import com.talnevik.autosync.proto.UserDirsReplyMsg;
import com.talnevik.autosync.proto.UserDirsReqMsg;
import com.talnevik.toolkit.async.AbstractAsyncPTask;
import com.talnevik.toolkit.async.ClosedBufferException;
import com.talnevik.toolkit.async.PReceiver;
import com.talnevik.toolkit.cnx.ConnectionListener;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.cnx.TCPConnection;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class UserDirsTask extends AbstractAsyncPTask<Void, Map<String, String>> implements ConnectionListener {

    private static final Log log = Logr.get(UserDirsTask.class);

    private static final int MIN_MSG_SIZE = 1024;
    private static final int MAX_MSG_SIZE = 1024 * 1024;

    private final ServerDescriptor srv;
    private final SyncManager mgr;

    private TCPConnection cnx;
    private MessageWriter writer;
    private Map<String, String> result;

    public UserDirsTask(ServerDescriptor srv, SyncManager mgr,
                        Executor executor) {
        super(executor);
        this.srv = srv;
        this.mgr = mgr;
    }

    @Override
    protected void doExecute(PReceiver<Void, Map<String, String>> receiver) {
        // MsgHandler is an inner class, so it can reach send, onError and onSuccess on this task.
        cnx = ConnectionFactory.buildTCPClient(srv, new MsgHandler());
        writer = cnx.buildWriter(MIN_MSG_SIZE, MAX_MSG_SIZE);
        cnx.connect(this);

        // login
        LoginMsg msg = new LoginMsg();
        msg.protocolVersion = ClientUtil.getCommonProtocol(srv);
        msg.clientId = srv.getClientId();
        msg.clientName = mgr.getClientName();
        // Uses the same session type as DirTreeTask; only the request sent after the ack differs.
        msg.sessionType = Sessions.DIR_TREE;
        send(msg);
    }

    /**
     * Returns false on failure after closing the connection through onError. An interrupt restores
     * the thread's flag and is logged as a warning without the stack trace.
     */
    boolean send(Message message) {
        try {
            writer.write(message);
            return true;
        } catch (InterruptedException e) {
            log.w("Interrupted while sending message: ", message);
            Thread.currentThread().interrupt();
            onError(e);
        } catch (ClosedBufferException | IOException e) {
            log.e("Failed to send message: ", message, e);
            onError(e);
        }
        return false;
    }

    void onError(Throwable e) {
        // result stays null, so onDisconnect takes the error path.
        cnx.close(e, false);
    }

    void onSuccess(Map<String, String> result) {
        // Set before closing, since onDisconnect tests for a non-null map.
        this.result = result;
        cnx.close();
    }

    @Override
    public void onDisconnect(Throwable e) {
        // e may be null, so its message is read only when it is present, for the log; the receiver
        // gets e as is.
        if (result != null) {
            log.i("Retrieved user directories from ", srv.getName(), " : ", result);
            receiver.onResult(result);
            receiver.onSuccess();
        } else {
            String s = e != null ? e.getMessage() : null;
            log.i("Failed to retrieve user directories from: ", srv, " (error: ", s, ")");
            receiver.onError(e);
        }
    }

    private class MsgHandler implements MessageHandler {

        @Override
        public void handle(int size, ByteBuffer buffer) {
            try {
                // Reads the type byte first, so readFrom starts at the message body.
                byte type = buffer.get();
                if (log.isD()) log.d("Handling message: type=", type, " size=", size);

                switch (type) {

                    case Messages.SWITCH_PROTOCOL: {
                        // switch protocol
                        SwitchProtocolMsg msg = new SwitchProtocolMsg();
                        msg.readFrom(buffer);
                        // Every protocol switch is refused with an unsupported-protocol error sent
                        // back to the server.
                        throw new ProtocolException(Errors.UNSUPPORTED_PROTOCOL,
                                "Protocol v" + msg.getProtocolVersion() + " not supported.");
                    }
                    case Messages.LOGIN_ACK: {
                        // Now we can request user dirs...
                        LoginAckMsg msg = new LoginAckMsg();
                        msg.readFrom(buffer);
                        onLogin(msg);
                        break;
                    }
                    case Messages.USER_DIRS_REPLY: {
                        // user dirs reply
                        UserDirsReplyMsg msg = new UserDirsReplyMsg();
                        msg.readFrom(buffer);
                        onUserDirs(msg);
                        break;
                    }
                    case Messages.ERROR: {
                        // error
                        ErrorMsg msg = new ErrorMsg();
                        msg.readFrom(buffer);
                        // A server error closes the session, and nothing is sent back.
                        onError(new ProtocolException(msg.code, msg.message));
                        break;
                    }
                    default:
                        throw new ProtocolException(Errors.UNKNOWN_MSG,
                                "Unknown message type: " + type);
                }
            } catch (ProtocolException e) {
                log.e("Error while processing message.", e);
                // Answers a bad or unexpected message with an error message and does not close the
                // connection itself; a failed send closes it.
                send(e.toMessage());
            }
        }

        private void onLogin(LoginAckMsg msg) {
            log.i("Logged in.");
            UserDirsReqMsg req = new UserDirsReqMsg();
            // No fields of the request are set before sending.
            send(req);
        }

        private void onUserDirs(UserDirsReplyMsg msg) {
            // Pairs names[i] with paths[i] for the first count entries. A repeated name keeps its
            // last path. A count of 0 yields an empty map that still counts as success, because
            // onDisconnect only tests for null. Example: names [Music, Photos], paths [/m, /p] and
            // count 2 give {Music=/m, Photos=/p}.
            Map<String, String> map = new HashMap<>();
            for (int i=0; i<msg.count; i++) {
                map.put(msg.names[i], msg.paths[i]);
            }
            onSuccess(map);
        }
    }
}
