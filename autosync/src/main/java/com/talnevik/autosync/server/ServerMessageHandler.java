/*
 * Routes each incoming message of one client connection to its current session, starting with a
 * Handshake. Whatever handleMessage returns replaces that session, so the handshake can hand over
 * to a data session or to null. Once the session is null, every further message gets an
 * UNSUPPORTED_MSG error reply. Protocol errors are sent back to the client as messages, and the
 * connection stays open.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.toolkit.cnx.ConnectionListener;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

public class ServerMessageHandler implements MessageHandler, ConnectionListener {
    private static final Log log = Logr.get(ServerMessageHandler.class);

    private final ClientHandler clt;
    private Session session;

    ServerMessageHandler(ClientHandler clt, boolean useAuth) throws NoSuchAlgorithmException {
        this.clt = clt;
        this.session = new Handshake(clt, useAuth);
    }


    @Override public void handle(int size, ByteBuffer buffer) {
        try {
            // The first byte is the message type, and the session reads the rest of the buffer.
            byte type = buffer.get();
            if (log.isD()) log.d("Handling message: type=", type, " size=", size);

            // delegate to current session
            if (session == null)
                throw new ProtocolException(Errors.UNSUPPORTED_MSG,
                        "Session closed.");
            else {
                session = session.handleMessage(size, buffer, type);
            }

        } catch (ProtocolException e) {
            log.e("Error while processing message.", e);
            clt.send(e.toMessage());
            if (e.getCode() == Errors.LOGIN_NAK) {
            }
        }
    }

    @Override public void onDisconnect(Throwable reason) {
        if (session != null)
            session.close();
        clt.onClose(reason);
    }
}
