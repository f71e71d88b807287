/*
 * Asks a sync server for its descriptor in one TCP exchange and hands the result to an async
 * receiver. doExecute connects, writes a single GetServerDescMsg, reads one reply through
 * MsgHandler, closes the connection and reports. MsgHandler stores a server-descriptor reply in
 * its result field, which doExecute reads once the read returns. Error, protocol-switch and
 * unknown replies throw instead of setting the result.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.ConnectionFactory;
import com.talnevik.autosync.proto.ErrorMsg;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.GetServerDescMsg;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.ServerDescMsg;
import com.talnevik.autosync.proto.SwitchProtocolMsg;
import com.talnevik.toolkit.async.AbstractAsyncPTask;
import com.talnevik.toolkit.async.PReceiver;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.cnx.SimpleTCPConnection;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class GetServerDescriptorTask extends AbstractAsyncPTask<Void, ServerDescriptor> {
   private static final Log log = Logr.get(GetServerDescriptorTask.class);

   private final ConnectionInfo cnxInfo;
   private final SyncManager mgr;
   private SimpleTCPConnection cnx;

   public GetServerDescriptorTask(ConnectionInfo cnxInfo, SyncManager mgr, Executor executor) {
      super(executor);
      this.cnxInfo = cnxInfo;
      this.mgr = mgr;
   }

   @Override
   protected void doExecute(PReceiver<Void, ServerDescriptor> receiver) {
      try {
         MsgHandler handler = new MsgHandler();
         cnx = ConnectionFactory.buildSimpleTCPClient(cnxInfo);
         cnx.connect();

         GetServerDescMsg msg = new GetServerDescMsg();
         cnx.write(msg);
         // A false return from read becomes an exception. It lands in the generic catch below, so
         // the receiver gets onError and never a null result.
         if (!cnx.read(handler)) {
            throw new RuntimeException("Connection lost");
         }
         cnx.close();
         log.i("Retrieved server descriptor: ", handler.result);
         receiver.onResult(handler.result);
         receiver.onSuccess();
      } catch (UnknownHostException | ConnectException e) {
         log.i("Failed to connect. ", e);
         receiver.onError(e);
      } catch (Exception e) {
         log.e("Failed to retrieve server descriptor from: ", cnxInfo, e);
         receiver.onError(e);
      }
   }

   private class MsgHandler  implements MessageHandler {
      private ServerDescriptor result;

      @Override
      public void handle(int size, ByteBuffer buffer) throws UnknownHostException {
         // The first byte of each frame is the message type. The rest of the buffer is parsed by
         // the message class that matches it.
         byte type = buffer.get();
         if (log.isD()) {
            log.d("Handling message: type=", type, " size=", size);
         }
         switch (type) {
            // error message
            case Messages.ERROR: {
               ErrorMsg msg = new ErrorMsg();
               msg.readFrom(buffer);
               throw new ProtocolException(msg.code, msg.message);
               // NEVER reached.
            }
            // switch protocol message
            case Messages.SWITCH_PROTOCOL: {
               SwitchProtocolMsg msg = new SwitchProtocolMsg();
               msg.readFrom(buffer);
               // A protocol-switch reply is not acted on here. It is reported as
               // UNSUPPORTED_PROTOCOL, naming the version the message carries.
               throw new ProtocolException(Errors.UNSUPPORTED_PROTOCOL, "Protocol v" + msg.getProtocolVersion() + " not supported.");
               // NEVER reached.
            }
            // server descriptor message
            case Messages.SERVER_DESCRIPTOR: {
               ServerDescMsg msg = new ServerDescMsg();
               msg.readFrom(buffer);
               onServerDescriptor(msg);
               break;
            }
            default:
               throw new ProtocolException(Errors.UNKNOWN_MSG, "Unknown message type: " + type);
         }
      }

      private void onServerDescriptor(ServerDescMsg msg) throws UnknownHostException {
         // The SSID comes from the local connection info rather than from the reply. ServerAddress
         // throws UnknownHostException if the reply's IP array is not 4 or 16 bytes long.
         ServerAddress address = new ServerAddress(msg.serverName, msg.serverAddr, msg.serverPort, msg.tlsServerPort, cnxInfo.getSsid());
         // The descriptor returned by the manager, not one built here, becomes the task result.
         result = mgr.updateServerAddress(msg.serverId, address, msg.getProtocolVersion());
      }
   }
}
