/*
 * Decodes each incoming message by its leading type byte and drives the client side of the
 * session. Before any transfer it handles the optional auth challenge and the login
 * acknowledgement, which installs a PrepareTransferState and has the subclass send its start
 * message. A prepare-transfer message then swaps in the subclass's transfer state, and later file
 * and descriptor messages go to whichever ClientState is current; sync-done and restore-done end
 * that state. A ProtocolException from any step is logged and handed to ctx.onError, and on
 * disconnect the current state is closed before ctx.onClosed reports the outcome.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.proto.AuthChallengeMsg;
import com.talnevik.autosync.proto.AuthChallengeReplyMsg;
import com.talnevik.autosync.proto.AuthChallengeSolver;
import com.talnevik.autosync.proto.ErrorMsg;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.FileHashMsg;
import com.talnevik.autosync.proto.FileSkipMsg;
import com.talnevik.autosync.proto.FileStartExtendedMsg;
import com.talnevik.autosync.proto.FileStartMsg;
import com.talnevik.autosync.proto.GetFileDescMsg;
import com.talnevik.autosync.proto.GetFileMsg;
import com.talnevik.autosync.proto.GetRuleDefMsg;
import com.talnevik.autosync.proto.LoginAckMsg;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.autosync.proto.PrepareTransferExtendedMsg;
import com.talnevik.autosync.proto.PrepareTransferMsg;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.RestoreDoneMsg;
import com.talnevik.autosync.proto.SwitchProtocolMsg;
import com.talnevik.autosync.proto.SyncDoneMsg;
import com.talnevik.toolkit.cnx.ConnectionListener;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.nio.ByteBuffer;

public abstract class ClientMessageHandler<T extends AbstractSyncTask>
		implements MessageHandler, ConnectionListener {
	private static final Log log = Logr.get(ClientMessageHandler.class);

	protected final T ctx;

	/**
	 * When true, onLogin checks the server's answer to the challenge sent in onChallenge.
	 */
	private final boolean useAuth;
	private AuthChallengeSolver solver;
	/**
	 * Client challenge sent in onChallenge, kept so onLogin can validate the server's response to
	 * it.
	 */
	private int challenge;
	/**
	 * Current phase handler: null until LOGIN_ACK, then PrepareTransferState, then the subclass's
	 * transfer state, and null again after SYNC_DONE or RESTORE_DONE.
	 */
	private ClientState<T> state;

	public ClientMessageHandler(final T ctx, final boolean useAuth) {
		this.ctx = ctx;
		this.useAuth = useAuth;
	}

	@Override
	public void handle(final int length, final ByteBuffer data)
	{
		try {
			// Reading the type byte advances data, so each message's readFrom starts at its body.
			final byte msgType = data.get();
			if (log.isD()) {
				log.d("Handling message: type=", msgType, " size=", length);
			}
			switch (msgType) {
			case Messages.SWITCH_PROTOCOL: {
				final var m = new SwitchProtocolMsg();
				m.readFrom(data);
				// A request to switch protocol always ends the session with UNSUPPORTED_PROTOCOL,
				// naming the version the server asked for.
				throw new ProtocolException(Errors.UNSUPPORTED_PROTOCOL,
						"Protocol v" + m.getProtocolVersion() + " not supported.");
			}
			case Messages.AUTH_CHALLENGE: {
				final var m = new AuthChallengeMsg(ctx.cnxProtocolVersion);
				m.readFrom(data);
				onChallenge(m);
				break;
			}
			case Messages.LOGIN_ACK: {
				final var m = new LoginAckMsg();
				m.readFrom(data);
				onLogin(m);
				break;
			}
			case Messages.ERROR: {
				final var m = new ErrorMsg();
				m.readFrom(data);
				// A server error message does not throw; it goes straight to ctx.onError, which
				// closes the connection with it.
				ctx.onError(new ProtocolException(m.code, m.message));
				break;
			}
			case Messages.PREPARE_TRANSFER: {
				final var m = new PrepareTransferMsg();
				m.readFrom(data);
				// Replaces whatever state is current, including the PrepareTransferState set at
				// login.
				state = buildTransferState();
				state.onPrepareTransfer(m);
				break;
			}
			case Messages.PREPARE_TRANSFER_EXTENDED: {
				final var m = new PrepareTransferExtendedMsg();
				m.readFrom(data);
				state = buildTransferState();
				state.onPrepareTransfer(m);
				break;
			}
			case Messages.FILE_START: {
				final var m = new FileStartMsg();
				m.readFrom(data);
				state.startFile(m);
				break;
			}
			case Messages.FILE_START_EXTENDED: {
				final var m = new FileStartExtendedMsg();
				m.readFrom(data);
				state.startFile(m);
				break;
			}
			case Messages.FILE_CHUNK:
				// length counts the type byte already read, so the payload is one byte shorter: a
				// 1025-byte message carries 1024 file bytes.
				state.writeFile(length - 1, data);
				break;
			case Messages.FILE_END:
				state.endFile();
				break;
			case Messages.FILE_SKIP: {
				final var m = new FileSkipMsg();
				m.readFrom(data);
				state.skipFile(m);
				break;
			}
			case Messages.FILE_HASH: {
				final var m = new FileHashMsg();
				m.readFrom(data);
				state.onFileHash(m);
				break;
			}
			case Messages.GET_RULE_DEF: {
				final var m = new GetRuleDefMsg();
				m.readFrom(data);
				state.onUnknownRule(m);
				break;
			}
			case Messages.GET_FILE: {
				final var m = new GetFileMsg();
				m.readFrom(data);
				state.getFile(m);
				break;
			}
			case Messages.GET_FILE_DESCRIPTORS: {
				final var m = new GetFileDescMsg();
				m.readFrom(data);
				state.getFileDescriptors(m);
				break;
			}
			case Messages.RESTORE_DONE: {
				final var m = new RestoreDoneMsg();
				m.readFrom(data);
				state.onRestoreDone(m);
				// Cleared so onDisconnect does not close a finished state, and so a new
				// PREPARE_TRANSFER or login is accepted afterwards.
				state = null;
				break;
			}
			case Messages.SYNC_DONE: {
				final var m = new SyncDoneMsg();
				m.readFrom(data);
				state.onSyncDone(m);
				state = null;
				break;
			}

			default:
				throw new ProtocolException(Errors.UNKNOWN_MSG, "Unknown message type: " + msgType);
			}
		} catch (final ProtocolException ex) {
			log.e("Error while processing message.", ex);
			ctx.onError(ex);
		}
	}

	private void onLogin(final LoginAckMsg msg) {
		// Login and challenge are only valid before any state exists, so a repeated LOGIN_ACK
		// mid-session is rejected.
		if (this.state != null)
			throw new ProtocolException(Errors.UNSUPPORTED_MSG);

		log.i("Logged in.");

		// Checks the server's answer to challenge; a server holding a different password fails
		// this check and the session is dropped.
		if (useAuth && !solver.validateResponse(challenge, msg.cltChallengeResp)) {
			log.w("Server has wrong password! (", solver.getMode(), ") Disconnecting from ", ctx.srv);
			throw new RuntimeException("Server authentication failed.");
		}
		// The state is installed before sendStartMessage so that replies to the start message find
		// it in place.
		state = new PrepareTransferState<>(ctx);
		ctx.updateClientId(msg.clientId);
		sendStartMessage();
	}

	private void onChallenge(final AuthChallengeMsg msg) {
		if (this.state != null)
			throw new ProtocolException(Errors.UNSUPPORTED_MSG);

		// The solver is built from the modes the server offers and this server's stored password,
		// and its mode is reported back in the reply.
		this.solver = AuthChallengeSolver.build(msg.supportedModes, ctx.srv.getPassword());
		this.challenge = AuthChallengeSolver.challenge();

		final var msgResp = new AuthChallengeReplyMsg(ctx.cnxProtocolVersion);
		msgResp.srvChallengeResp = solver.solveChallenge(msg.srvChallenge);
		msgResp.cltChallenge = challenge;
		msgResp.mode = solver.getMode().value;
		// The reply both answers the server's challenge and issues the client's own, so each side
		// checks the other.
		ctx.send(msgResp);
	}

	protected abstract void sendStartMessage();

	protected abstract ClientState<T> buildTransferState();

	@Override
	public void onDisconnect(final Throwable e) {
		if (state != null) {
			// Lets the active state release what it holds before the task reports the outcome.
			state.close();
		}
		ctx.onClosed(e);
	}
}
