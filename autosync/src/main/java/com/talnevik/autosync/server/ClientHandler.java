/*
 * Wraps one accepted TCP channel as a server-side client connection: the constructor builds a
 * ServerMessageHandler, whose first session is a Handshake, then a TCP connection that feeds that
 * handler, then a single writer for outgoing messages. Nothing is read until start() connects the
 * connection to the handler. Replies go through send(), which logs write failures instead of
 * throwing them. onClose() unregisters this handler from the server.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.MsgSize;
import com.talnevik.autosync.proto.Message;
import com.talnevik.toolkit.async.ClosedBufferException;
import com.talnevik.toolkit.cnx.TCPConnection;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

public class ClientHandler implements Closeable {
    private static final Log log = Logr.get(ClientHandler.class);

    private final String name;
    private final SyncServer srv;
    public final SyncSrvContext ctx;
    private final ServerMessageHandler msgHandler;
    private final TCPConnection cnx;
    private final MessageWriter writer;

    /**
     * Creates a new, unstarted client handler.
     */
    public ClientHandler(SyncServer srv, SyncSrvContext ctx, TCPChannel channel) throws Exception {
        this.name = "ClientHandler[" + channel.getLocalAddress() + ":" + channel.getLocalPort() +
                " <- " + channel.getRemoteAddress() + ":" + channel.getRemotePort() + "]";
        this.srv = srv;
        this.ctx = ctx;
        // Authentication is requested only when the server is not using TLS, and the flag is
        // passed on to the handshake.
        this.msgHandler = new ServerMessageHandler(this, !srv.isTLS());
        this.cnx = ConnectionFactory.buildTCPServer(
                "Srv<>" + channel.getRemoteAddress() + ":" + channel.getRemotePort(),
                channel,
                msgHandler);
        // Built once here and shared by every send(); buildMessageWriter() stays public for
        // callers that need their own writer.
        this.writer = buildMessageWriter();
    }

    /**
     * Indicates the interface the client used to connect,
     * so we can send back the appropriate IP.
     **/
    public InetAddress getLocalAddress() {
        return cnx.getLocalAddress();
    }

    /**
     * Returns a new writer for this connection.
     */
    public MessageWriter buildMessageWriter() {
        return cnx.buildWriter(
                MsgSize.MIN_MSG_SIZE,
                MsgSize.MAX_MSG_SIZE);
    }

    /**
     * Starts reading client requests and replying.
     */
    void start() {
        cnx.connect(msgHandler);
    }

    @Override public void close() {
        cnx.close();
    }

    public void send(Message message) {
        try {
            writer.write(message);
        } catch (InterruptedException e) {
            log.e("Interrupted while sending message: ", message, e);
            // Restores the interrupt flag so code further up the stack still sees the interruption
            // after the message is dropped.
            Thread.currentThread().interrupt();
        } catch (ClosedBufferException | IOException e) {
            log.e("Failed to send message: ", message, e);
        }
    }

    void onClose(Throwable reason) {
        srv.removeHandler(this);
    }

    @Override public String toString() {
        return name;
    }
}
