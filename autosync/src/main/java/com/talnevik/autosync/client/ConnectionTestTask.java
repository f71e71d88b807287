/*
 * Runs a one-shot login handshake used to test a server connection. doExecute builds the handler,
 * connection and writer, connects with this task as listener, then sends a connection-test login.
 * MsgHandler may answer a server challenge and remember its own challenge; on the login
 * acknowledgment it checks the server's answer, stores the updated descriptor in result and
 * closes. Any send failure or server error closes the connection with a cause instead.
 * onDisconnect is the single place that reports to the receiver, and it chooses between success
 * and error by whether result was set.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.proto.AuthChallengeMsg;
import com.talnevik.autosync.proto.AuthChallengeReplyMsg;
import com.talnevik.autosync.proto.AuthChallengeSolver;
import com.talnevik.autosync.proto.ErrorMsg;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.LoginAckMsg;
import com.talnevik.autosync.proto.LoginMsg;
import com.talnevik.autosync.proto.Message;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.Sessions;
import com.talnevik.autosync.proto.SwitchProtocolMsg;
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
import java.util.concurrent.Executor;

/**
 * Logs in once to check that the server can be reached and accepts the client, then closes. The
 * result is the descriptor updated with the client id.
 */
public class ConnectionTestTask extends AbstractAsyncPTask<Void, ServerDescriptor> implements ConnectionListener {

	private static final Log log = Logr.get(ConnectionTestTask.class);
	private static final int MIN_MSG_SIZE = 1024;
	/**
	 * Size bounds passed to cnx.buildWriter; the maximum is 1024 times the minimum.
	 */
	private static final int MAX_MSG_SIZE = 1048576;
	private final ServerDescriptor srv;
	private final SyncManager mgr;
	/**
	 * The lower of the server's version and Protocol.VERSION, fixed for this task and used for the
	 * login and auth messages.
	 */
	private final short cnxProtocolVersion;
	private TCPConnection cnx;
	private MessageWriter writer;
	/**
	 * Stays null until onLogin succeeds, so any earlier disconnect is reported as an error.
	 */
	private ServerDescriptor result;

	public ConnectionTestTask(final ServerDescriptor srv, final SyncManager mgr, final Executor exe) {
		super(exe);
		this.srv = srv;
		this.mgr = mgr;
		cnxProtocolVersion = ClientUtil.getCommonProtocol(srv);
	}

	@Override
	protected void doExecute(final PReceiver<Void, ServerDescriptor> r) {
		// The challenge check is used only when TLS is off.
		final var handler = new MsgHandler(!srv.shouldUseTLS());
		cnx = ConnectionFactory.buildTCPClient(srv, handler);
		writer = cnx.buildWriter(MIN_MSG_SIZE, MAX_MSG_SIZE);
		// Registers this task as listener, so every close, with or without a cause, ends in
		// onDisconnect.
		cnx.connect(this);

		// Needs the writer and cnx set above.
		sendLogin();
	}

	/**
	 * Handles only the handshake messages; any other type, including transfer messages, falls to
	 * the unknown-message branch.
	 */
	private class MsgHandler implements MessageHandler {
		private final boolean useAuth;
		private AuthChallengeSolver solver;
		/**
		 * Set in onChallenge and read back in onLogin to check the server's reply.
		 */
		private int challenge;

		private MsgHandler(final boolean useAuth) {
			this.useAuth = useAuth;
		}

		@Override
		public void handle(final int length, final ByteBuffer data)
		{
			try {
				final byte msgType = data.get();
				if (log.isD()) {
					log.d("Handling message: type=", msgType, " size=", length);
				}
				switch (msgType) {
				case Messages.SWITCH_PROTOCOL: {
					final var m = new SwitchProtocolMsg();
					m.readFrom(data);
					// Thrown here so the catch below sends the error to the server.
					throw new ProtocolException(Errors.UNSUPPORTED_PROTOCOL,
							"Protocol v" + m.getProtocolVersion() + " not supported.");
				}
				case Messages.AUTH_CHALLENGE: {
					final var m = new AuthChallengeMsg(cnxProtocolVersion);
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
					// Closing with the server's error as cause makes onDisconnect report it as the
					// failure.
					onError(new ProtocolException(m.code, m.message));
					break;
				}
				default:
					throw new ProtocolException(Errors.UNKNOWN_MSG, "Unknown message type: " + msgType);
				}
			} catch (final ProtocolException ex) {
				// Only ProtocolException is caught; the RuntimeException from a failed server
				// check in onLogin propagates out of handle.
				log.e("Error while processing message.", ex);
				// Here protocol errors are sent back to the server as a message instead of going
				// through onError.
				send(ex.toMessage());
			}
		}

		private void onLogin(final LoginAckMsg msg) {
			log.i("Logged in.");

			// With useAuth set, this needs onChallenge to have run first so that solver and
			// challenge are set.
			if (useAuth && !solver.validateResponse(challenge, msg.cltChallengeResp)) {
				log.w("Server has wrong password! (", solver.getMode(), ") Disconnecting from ", srv);
				throw new RuntimeException("Server authentication failed.");
			}

			// updates server descriptor
			final var newSrv = mgr.updateClientId(srv.getId(), msg.clientId);
			// The result is set before close, so onDisconnect reports success.
			onSuccess(newSrv);
		}

		private void onChallenge(final AuthChallengeMsg msg) {
			// No state check as in ClientMessageHandler, so a repeated challenge replaces the
			// solver and challenge.
			solver = AuthChallengeSolver.build(msg.supportedModes, srv.getPassword());
			challenge = AuthChallengeSolver.challenge();

			final var msgResp = new AuthChallengeReplyMsg(cnxProtocolVersion);
			msgResp.srvChallengeResp = solver.solveChallenge(msg.srvChallenge);
			msgResp.cltChallenge = challenge;
			msgResp.mode = solver.getMode().value;
			send(msgResp);
		}
	}

	private void sendLogin() {
		final var msg = new LoginMsg();
		msg.protocolVersion = cnxProtocolVersion;
		msg.clientId = srv.getClientId();
		msg.clientName = mgr.getClientName();
		// The test login. Sync tasks pass their own type to AbstractSyncTask.sendLogin.
		msg.sessionType = Sessions.CONNECTION_TEST;
		send(msg);
	}

	/**
	 * On failure the connection is closed with the cause and false is returned; since result is
	 * still null, the receiver gets that cause as the error.
	 */
	boolean send(final Message message) {
		try {
			writer.write(message);
			return true;
		} catch (final InterruptedException ex) {
			log.w("Interrupted while sending message: ", message);
			Thread.currentThread().interrupt(); // restore interrupt status
			onError(ex);
		} catch (ClosedBufferException | IOException ex) {
			log.e("Failed to send message: ", message, ex);
			onError(ex);
		}
		return false;
	}

	void onError(final Throwable e) {
		// The cause passed here is what the error branch of onDisconnect receives as e.
		cnx.close(e, false);
	}

	void onSuccess(final ServerDescriptor result) {
		this.result = result;
		// Closed without a cause; success still comes from result being set, not from e.
		cnx.close();
	}

	@Override
	public void onDisconnect(final Throwable e) {
		// A non-null result means success, whatever e holds.
		if (result != null) {
			log.i("Connection test success: ", result);
			receiver.onResult(result);
			receiver.onSuccess();
		} else {
			// e may be null, which is logged as a null reason and passed on to onError as is.
			final var reason = e != null ? e.getMessage() : null;
			log.i("Connection test failure: ", srv, " (error: ", reason, ")");
			receiver.onError(e);
		}
	}
}
