/*
 * Answers client discovery broadcasts with a prebuilt description of this server. The constructor
 * prepares at most one reply per address family and leaves a family null when no server address
 * was given for it. For each received message, handle() checks and decodes the request and picks
 * the reply for the client's address family. It then delivers that reply either over a short-lived
 * TCP connection to the client's TCP port or as one UDP packet to its UDP port. Errors are logged
 * per request, so one bad broadcast does not stop the handler.
 */
package com.talnevik.autosync.server;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.proto.CltBroadcastMsg;
import com.talnevik.autosync.proto.CltBroadcastReplyMsg;
import com.talnevik.autosync.proto.MsgUtil;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.DisconnectedMessageHandler;
import com.talnevik.toolkit.cnx.Disconnection;
import com.talnevik.toolkit.cnx.SimpleTCPConnection;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.UUID;

/**
 * Replies to client broadcast requests with the server information.
 */
public class ResolutionMessageHandler implements DisconnectedMessageHandler {
    private static final Log log = Logr.get(ResolutionMessageHandler.class);

    /**
     * One request object is reused, and readFrom refills it for every incoming message.
     */
    private final CltBroadcastMsg request = new CltBroadcastMsg();
    private final CltBroadcastReplyMsg replyIPV4;
    private final CltBroadcastReplyMsg replyIPV6;

    public ResolutionMessageHandler(
            UUID serverId,
            String serverName,
            byte[] serverAddrIPV4,
            byte[] serverAddrIPV6,
            int serverPort,
            int tlsServerPort) {
        if (serverAddrIPV4 != null) {
            replyIPV4 = new CltBroadcastReplyMsg();
            replyIPV4.serverId = serverId;
            replyIPV4.serverName = serverName;
            replyIPV4.serverAddr = serverAddrIPV4;
            replyIPV4.serverPort = serverPort;
            replyIPV4.tlsServerPort = tlsServerPort;
        } else {
            replyIPV4 = null;
        }

        if (serverAddrIPV6 != null) {
            replyIPV6 = new CltBroadcastReplyMsg();
            replyIPV6.serverId = serverId;
            replyIPV6.serverName = serverName;
            replyIPV6.serverAddr = serverAddrIPV6;
            replyIPV6.serverPort = serverPort;
            replyIPV6.tlsServerPort = tlsServerPort;
        } else {
            replyIPV6 = null;
        }
    }

    private CltBroadcastReplyMsg getReply(InetAddress address) {
        // Any address that is not IPv4 gets the IPv6 reply, which may be null.
        if (address instanceof Inet4Address) {
            return replyIPV4;
        } else {
            return replyIPV6;
        }
    }

    @Override public void handle(int size, ByteBuffer buffer, SocketAddress address) {
        try {
            doHandle(size, buffer);
        } catch (IOException | RuntimeException e) {
            log.e("Error handling client broadcast (", address, ") :", e);
        }
    }

    private void doHandle(int size, ByteBuffer buffer) throws IOException {
        // A message that fails the type check is dropped without a reply.
        if (!MsgUtil.checkMessageType(size, buffer, request, log)) return;

        request.readFrom(buffer);

        log.i("Received request: ", request, ", sending server reply.");

        // The reply target is the address carried inside the request, not the sender address,
        // which appears only in the error log.
        InetAddress clientAddress = InetAddress.getByAddress(request.clientAddr);
        CltBroadcastReplyMsg reply = getReply(clientAddress);

        if (reply == null) {
            // no server address for this address family
            log.i("Unsupported protocol for ", clientAddress);
            return;
        }

        // A non-zero TCP port means the reply goes over TCP; otherwise it is sent by UDP to
        // udpClientPort.
        if (request.tcpClientPort != 0) {
            SimpleTCPConnection cnx = ConnectionFactory.buildSimpleTCPClient(clientAddress, request.tcpClientPort);
            cnx.connect();

            try {
                cnx.write(reply);
                // Keeps the connection open until the client closes it or the read fails; the
                // finally block closes it in any case.
                waitForClose(cnx);
            } finally {
                Close.close(cnx);
            }
        } else {
            Disconnection cnx = ConnectionFactory.buildWriteOnlyUDP();
            cnx.connect();
            try {
                SocketAddress sockAddr = new InetSocketAddress(clientAddress, request.udpClientPort);
                cnx.write(reply, sockAddr);
            } finally {
                // we only wrote, do not care about reading response.
                Close.close(cnx);
            }
        }
    }

    private void waitForClose(SimpleTCPConnection cnx) {
        try {
            // The callback ignores any data, so the read serves only to block until the peer
            // disconnects, which shows up as a socket or closed-channel exception.
            cnx.read((s, b) -> {
            });
        } catch (SocketException | ClosedChannelException e) {
            // okay, we just wanted to wait for the client to close.
        } catch (SocketTimeoutException e) {
            // Timeouts and other errors are logged and never propagate, so doHandle always reaches
            // its finally block.
            log.w("Timeout while waiting for connection closing.");
        } catch (Exception e) {
            log.e("Error while waiting for connection closing.", e);
        }
    }
}
