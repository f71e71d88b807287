/*
 * Immutable record of a known server: its UUID, address, protocol version, last-availability time,
 * client id, secret, TLS preference, initialized flag and display name. Changes go through the
 * static update overloads. Each returns a new descriptor that copies every field of the old one
 * except those passed in, so existing references never see a change.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.ServerSecret;

import java.util.Date;
import java.util.UUID;

public class ServerDescriptor {
   private final UUID id;
   private final ServerAddress address;
   private final short protocolVersion;
   /**
    * A millisecond timestamp, since toString passes it to new Date.
    */
   private final long lastAvailable;
   private final long clientId;
   private final ServerSecret password;
   private final boolean useTLS;
   private final boolean initialized;
   private final String name;

   public ServerDescriptor(UUID id, ServerAddress address, short protocolVersion, long lastAvailable, long clientId, ServerSecret password, boolean useTLS, boolean initialized, String name) {
      // Checked only when assertions are enabled. getSSID and toString dereference address without
      // any check.
      assert address != null;
      this.id = id;
      this.address = address;
      this.protocolVersion = protocolVersion;
      this.lastAvailable = lastAvailable;
      this.clientId = clientId;
      this.password = password;
      this.useTLS = useTLS;
      this.initialized = initialized;
      this.name = name;
   }

   public UUID getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public ServerAddress getAddress() {
      return address;
   }

   public short getProtocolVersion() {
      return protocolVersion;
   }

   public String getSSID() {
      return address.ssid;
   }

   public long getLastAvailable() {
      return lastAvailable;
   }

   public long getClientId() {
      return clientId;
   }

   public ServerSecret getPassword() {
      return password;
   }

   public boolean shouldUseTLS() {
      return useTLS;
   }

   public boolean isInitialized() {
      return initialized;
   }

   @Override
   public String toString() {
      // Prints the host twice: once directly and again inside the address's own
      // host:ssid:ip:port:tlsPort form.
      return address.host + " (" + id + ':' + address + ") available=" + new Date(lastAvailable);
   }

   /**
    * Replaces address, protocol version and availability time together. It keeps the id, client
    * id, secret, TLS flag, initialized flag and name.
    */
   public static ServerDescriptor update(ServerDescriptor old, ServerAddress address, short protocolVersion, long lastAvailable) {
      return new ServerDescriptor(old.id, address, protocolVersion, lastAvailable, old.clientId, old.password, old.useTLS, old.initialized, old.name);
   }

   public static ServerDescriptor update(ServerDescriptor old, long clientId) {
      return new ServerDescriptor(old.id, old.address, old.protocolVersion, old.lastAvailable, clientId, old.password, old.useTLS, old.initialized, old.name);
   }

   /**
    * The secret and the TLS flag are always replaced together.
    */
   public static ServerDescriptor update(ServerDescriptor old, ServerSecret password, boolean useTLS) {
      return new ServerDescriptor(old.id, old.address, old.protocolVersion, old.lastAvailable, old.clientId, password, useTLS, old.initialized, old.name);
   }

   public static ServerDescriptor update(ServerDescriptor old, boolean initialized) {
      return new ServerDescriptor(old.id, old.address, old.protocolVersion, old.lastAvailable, old.clientId, old.password, old.useTLS, initialized, old.name);
   }

   public static ServerDescriptor update(ServerDescriptor old, String name) {
      return new ServerDescriptor(old.id, old.address, old.protocolVersion, old.lastAvailable, old.clientId, old.password, old.useTLS, old.initialized, name);
   }
}
