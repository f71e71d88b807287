package com.talnevik.autosync.server;

import com.talnevik.autosync.proto.AuthChallengeMsg;
import com.talnevik.autosync.proto.AuthChallengeReplyMsg;
import com.talnevik.autosync.proto.AuthChallengeSolver;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.GetServerDescMsg;
import com.talnevik.autosync.proto.LoginAckMsg;
import com.talnevik.autosync.proto.LoginMsg;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.autosync.proto.OpenSessionMsg;
import com.talnevik.autosync.proto.Protocol;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.ServerDescMsg;
import com.talnevik.autosync.proto.Sessions;
import com.talnevik.autosync.proto.SwitchProtocolMsg;
import com.talnevik.autosync.server.session.DirTreeSession;
import com.talnevik.autosync.server.session.FullSyncSession;
import com.talnevik.autosync.server.session.restore.RestoreSession;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * This is the initial session when a new client connects to the server.
 * <p/>
 * Keeps tracks of the client session during the protocol handshake:
 * identifies the client by its id, or creates a new client if it is unknown,
 * checks the protocol version, optionally authenticates the client,
 * then opens a session of the requested type.
 * It may also send the current server description.
 * <p/>
 * When login is complete, the new session is then waiting for client messages.
 */
public class Handshake extends AbstractSession {
    private static final Log log = Logr.get(Handshake.class);

    private final boolean useAuth;

    private LoginMsg loginReq;
    private ClientStatus client;

    // the random challenge sent to the client for authentication
    private int challenge;

    public Handshake(ClientHandler handler, boolean useAuth) throws NoSuchAlgorithmException {
        super(handler);
        this.useAuth = useAuth;
    }

    @Override public Session handleMessage(int size, ByteBuffer buffer, byte type) {
        switch (type) {
            case Messages.LOGIN:
                LoginMsg req = new LoginMsg();
                req.readFrom(buffer);
                return login(req);
            case Messages.AUTH_CHALLENGE_REPLY:
                if (loginReq != null && loginReq.sessionType != Sessions.DIR_TREE) {
                    // can only authenticate after logging in
                    AuthChallengeReplyMsg repMsg = new AuthChallengeReplyMsg(loginReq.protocolVersion);
                    repMsg.readFrom(buffer);
                    return auth(repMsg);
                }
                break;
            case Messages.OPEN_SESSION:
                if (loginReq != null) {
                    // at this point we should know which protocol we're dealing with
                    OpenSessionMsg s = new OpenSessionMsg();
                    s.readFrom(buffer);
                    loginReq.sessionType = s.type;
                    return openSession();
                }
                break;
            case Messages.GET_SERVER_DESCRIPTOR:
                GetServerDescMsg m = new GetServerDescMsg();
                m.readFrom(buffer);
                sendSrvDescriptor(m);
                return this; // the server descriptor shouldn't close itself
        }

        throw new RuntimeException("Unsupported login message: " + type);
    }

    /**
     * Records the login request, checks the protocol version,
     * then opens the session.
     */
    private Session login(LoginMsg loginReq) {
        this.loginReq = loginReq;
        this.client = clt.ctx.getClient(this.loginReq.clientId);

        short prot = loginReq.protocolVersion;
        if (prot > Protocol.VERSION) {
            log.i("Client ", this.loginReq.clientId, " requests protocol v", prot,
                    " while server in v", Protocol.VERSION);
            SwitchProtocolMsg msg = new SwitchProtocolMsg();
            clt.send(msg);
            return this;
        } else if (prot < Protocol.VERSION) {
            if (prot <= 0) {
                log.w("Client ", this.loginReq.clientId, " requests protocol v", prot,
                        " while server in v", Protocol.VERSION);
                throw new ProtocolException(Errors.UNSUPPORTED_PROTOCOL);
            }
        }
        return openSession();
    }

    /**
     * Opens a session, depending on the request message.
     */
    private Session openSession() {
        // session type 3 does not require auth, but requires a known client
        if (loginReq.sessionType == Sessions.DIR_TREE) {
            if (client == null) {
                log.i("Unknown client id for ", loginReq.clientName, ": ", loginReq.clientId);
                throw new ProtocolException(Errors.LOGIN_NAK);
            }
            return doLogin(null);
        }

        // are we using authentication?
        if (!useAuth) return doLogin(null);

        // authentication mechanism is activated, let's see if we know this client
        if (loginReq.clientId != 0 && client == null) {
            log.i("Unknown client id for ", loginReq.clientName, ": ", loginReq.clientId);
            throw new ProtocolException(Errors.LOGIN_NAK);
        }

        challenge = AuthChallengeSolver.challenge();

        AuthChallengeMsg chalStartMsg = new AuthChallengeMsg(loginReq.protocolVersion);
        chalStartMsg.srvChallenge = challenge;
        chalStartMsg.supportedModes = AuthChallengeSolver.supportedModes(clt.ctx.getPassword());
        clt.send(chalStartMsg);
        return this;
    }

    private Session auth(AuthChallengeReplyMsg msg) {
        AuthChallengeSolver solver = AuthChallengeSolver.build(msg.mode, clt.ctx.getPassword());
        if (solver.validateResponse(challenge, msg.srvChallengeResp)) {
            return doLogin(solver.solveChallenge(msg.cltChallenge));
        } else {
            throw new ProtocolException(Errors.LOGIN_NAK, "Wrong password. (mode=" + msg.mode + ")");
        }
    }

    private Session doLogin(byte[] cltChallengeResp) {
        try {
            if (client == null) {
                // unknown client: a new one is created from the requested name
                client = clt.ctx.createClient(loginReq.clientName, loginReq.protocolVersion);
            } else {
                if (client.protocolVersion != loginReq.protocolVersion) {
                    client = clt.ctx.updateClient(client, loginReq.protocolVersion);
                }
            }
        } catch (IOException e) {
            throw new ProtocolException(Errors.IO_ERROR, e.getMessage());
        }

        LoginAckMsg repMsg = new LoginAckMsg();
        repMsg.clientId = this.client.id;
        repMsg.cltChallengeResp = cltChallengeResp;
        clt.send(repMsg);

        log.i("User logged in: ", client, " (sessionType=", loginReq.sessionType, ")");

        Session session;
        switch (this.loginReq.sessionType) {
            case Sessions.CONNECTION_TEST:
                session = null;
                break;
            case Sessions.FULL_SYNC:
                session = new FullSyncSession(client, clt);
                break;
            case Sessions.DIR_TREE:
                session = new DirTreeSession(client, clt);
                break;
            case Sessions.RESTORE:
                session = new RestoreSession(client, clt);
                break;
            default:
                log.i("Unsupported mode ", loginReq.sessionType, " requested by ", client);
                throw new ProtocolException(Errors.LOGIN_NAK);
        }
        return session;
    }

    private void sendSrvDescriptor(GetServerDescMsg msg) {
        log.i("Received request: ", msg, ", sending server reply.");

        ServerStatus status = clt.ctx.getSrvStatus();
        // prepare the server description.
        ServerDescMsg srvDescMsg = new ServerDescMsg();
        srvDescMsg.serverId = status.serverId;
        srvDescMsg.serverName = status.hostname;
        srvDescMsg.serverAddr = clt.getLocalAddress().getAddress();
        srvDescMsg.serverPort = status.port;
        srvDescMsg.tlsServerPort = status.tlsPort;

        clt.send(srvDescMsg);
    }

    @Override
    public void close() {
        // nothing to close.
    }
}
