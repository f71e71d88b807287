/*
 * Decodes server frames for one DirTreeTask, with the first byte picking the message type. A login
 * ack triggers the dir tree request built from the given root and depth. A tree reply goes to
 * ctx.onSuccess and a server error to ctx.onError, and both of those close the connection. A
 * protocol switch or an unknown type raises a ProtocolException, which is caught and sent back to
 * the server as an error message.
 */
package com.talnevik.autosync.client.fs;

import com.talnevik.autosync.proto.DirTreeReplyMsg;
import com.talnevik.autosync.proto.DirTreeReqMsg;
import com.talnevik.autosync.proto.ErrorMsg;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.LoginAckMsg;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.SwitchProtocolMsg;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.ByteBuffer;

public class PathWalkerMessageHandler implements MessageHandler {

    private static final Log log = Logr.get(PathWalkerMessageHandler.class);

    private final DirTreeTask ctx;
    private final String root;
    private final short depth;

    public PathWalkerMessageHandler(DirTreeTask ctx, String root, short depth) {
        this.ctx = ctx;
        this.root = root;
        this.depth = depth;
    }

    @Override
    public void handle(int size, ByteBuffer buffer) {
        try {
            // Consumes the type byte, so each readFrom starts at the message body.
            byte type = buffer.get();
            if (log.isD()) log.d("Handling message: type=", type, " size=", size);

            switch (type) {

                case Messages.SWITCH_PROTOCOL: {
                    // switch protocol
                    SwitchProtocolMsg msg = new SwitchProtocolMsg();
                    msg.readFrom(buffer);
                    // Every switch request is refused and answered with an unsupported-protocol
                    // error; no other protocol version is tried.
                    throw new ProtocolException(Errors.UNSUPPORTED_PROTOCOL,
                            "Protocol v" + msg.getProtocolVersion() + " not supported.");
                }
                case Messages.LOGIN_ACK: {
                    // Now we can request the dir tree...
                    LoginAckMsg msg = new LoginAckMsg();
                    msg.readFrom(buffer);
                    onLogin(msg);
                    break;
                }
                case Messages.DIR_TREE_REPLY: {
                    // dir tree reply
                    DirTreeReplyMsg msg = new DirTreeReplyMsg();
                    msg.readFrom(buffer);
                    ctx.onSuccess(msg.separator, msg.depths, msg.names);
                    break;
                }
                case Messages.ERROR: {
                    // error
                    ErrorMsg msg = new ErrorMsg();
                    msg.readFrom(buffer);
                    // A server-side error ends the session without a reply. onDisconnect then
                    // reports it, unless a result or a cancellation came first.
                    ctx.onError(new ProtocolException(msg.code, msg.message));
                    break;
                }
                default:
                    throw new ProtocolException(Errors.UNKNOWN_MSG,
                            "Unknown message type: " + type);
            }
        } catch (ProtocolException e) {
            log.e("Error while processing message.", e);
            // Nothing here closes the connection after this reply; if the send fails, ctx.send
            // closes it.
            ctx.send(e.toMessage());
        }
    }

    private void onLogin(LoginAckMsg msg) {
        log.i("Logged in.");
        DirTreeReqMsg req = new DirTreeReqMsg();
        req.depth = depth;
        // A null root is sent as is; DirTreeTask pairs a null root with depth 2 and any other root
        // with 3.
        req.rootPath = root;
        ctx.send(req);
    }
}
