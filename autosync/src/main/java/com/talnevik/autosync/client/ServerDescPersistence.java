/*
 * Stores each ServerDescriptor as a binary file in a given directory, named after its UUID with a
 * .srv suffix, and reads the files back. saveServer writes a format version and then the fields in
 * a fixed order. readServer reads them back in that same order, so a new field has to be added at
 * the same position in both methods. Older files are still read: version 2 files have no name, and
 * version 3 files have no SHA-256 secret.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.ServerSecret;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.IO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.UUID;

public class ServerDescPersistence {
   private static final short VERSION = 4;

   public static void saveServer(File dir, ServerDescriptor sd) throws IOException {
      File srvFile = new File(dir, sd.getId() + ".srv");
      DataOutputStream out = new DataOutputStream(new FileOutputStream(srvFile));
      try {
         out.writeShort(VERSION);
         IO.writeId(sd.getId(), out);
         ServerAddress addr = sd.getAddress();
         IO.write(addr.host, out);
         IO.writeSmallArray(addr.ip, out);
         out.writeInt(addr.port);
         out.writeInt(addr.tlsPort);
         IO.write(addr.ssid, out);
         out.writeShort(sd.getProtocolVersion());
         out.writeLong(sd.getLastAvailable());
         out.writeLong(sd.getClientId());
         // A null secret still writes both array slots with null, so a version 4 reader always
         // finds two arrays here.
         writePassword(sd.getPassword(), out);
         out.writeBoolean(sd.shouldUseTLS());
         out.writeBoolean(sd.isInitialized());
         IO.write(sd.getName(), out);
      } finally {
         Close.close(out);
      }
   }

   private static void writePassword(ServerSecret secret, DataOutputStream out) throws IOException {
      byte[] sha1 = null;
      byte[] sha256 = null;
      if (secret != null) {
         sha1 = secret.sha1();
         sha256 = secret.sha256();
      }
      IO.writeSmallArray(sha1, out);
      IO.writeSmallArray(sha256, out);
   }

   public static void deleteServer(File dir, UUID id) {
      new File(dir, id + ".srv").delete();
   }

   public static ServerDescriptor[] loadServers(File dir) throws IOException {
      File[] files = dir.listFiles(new FilenameFilter() {
         @Override
         public boolean accept(File dir, String name) {
            return name.endsWith(".srv");
         }
      });

      // Every matching file is read in turn, and one unreadable file makes the whole load throw.
      ServerDescriptor[] servers = new ServerDescriptor[files.length];
      for (int i = 0; i < servers.length; i++) {
         servers[i] = readServer(files[i]);
      }
      return servers;
   }

   private static ServerDescriptor readServer(File srvFile) throws IOException {
      DataInputStream in = new DataInputStream(new FileInputStream(srvFile));
      try {
         final short version = IO.readVersion(in, (short) 2, VERSION, srvFile);
         UUID id = IO.readId(in);
         String host = IO.readString(in);
         byte[] ip = IO.readSmallArray(in);
         int port = in.readInt();
         int tlsPort = in.readInt();
         String ssid = IO.readString(in);
         short protocolVersion = in.readShort();
         long lastAvailable = in.readLong();
         long clientId = in.readLong();
         ServerSecret pwd = readPassword(in, version);
         boolean shouldUseTLS = in.readBoolean();
         boolean init = in.readBoolean();
         // Files before version 3 store no name, so the host doubles as the name.
         String name = version > 2 ? IO.readString(in) : host;
         // Rebuilding the address can throw UnknownHostException if the stored IP bytes have an
         // invalid length.
         ServerAddress addr = new ServerAddress(host, ip, port, tlsPort, ssid);
         return new ServerDescriptor(id, addr, protocolVersion, lastAvailable, clientId, pwd, shouldUseTLS, init, name);
      } finally {
         Close.close(in);
      }
   }

   private static ServerSecret readPassword(DataInputStream in, short version) throws IOException {
      byte[] sha1 = IO.readSmallArray(in);
      byte[] sha256 = null;
      // The SHA-256 array is present only from version 4 on. Older files yield a secret with a
      // null sha256.
      if (version > 3) {
         sha256 = IO.readSmallArray(in);
      }
      return new ServerSecret(sha1, sha256);
   }
}
