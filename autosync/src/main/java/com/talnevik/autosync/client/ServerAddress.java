/*
 * Immutable server endpoint holding a host name, raw IP bytes, plain and TLS ports, and an SSID.
 * The socket addresses are built once in the constructor and returned by toSocketAddress.
 */
package com.talnevik.autosync.client;

import com.talnevik.toolkit.IP;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class ServerAddress {
   public final String host;
   public final byte[] ip;
   public final int port;
   public final int tlsPort;
   public final String ssid;
   private final InetSocketAddress address;
   private final InetSocketAddress tlsAddress;

   public ServerAddress(String host, byte[] ip, int port, int tlsPort, String ssid) throws UnknownHostException {
      this.host = host;
      this.ip = ip;
      this.port = port;
      this.tlsPort = tlsPort;
      this.ssid = ssid;

      // getByAddress does no lookup. It throws UnknownHostException unless the array is 4 or 16
      // bytes long.
      InetAddress ia = InetAddress.getByAddress(ip);
      // A port of zero or below leaves the matching socket address null, so toSocketAddress can
      // return null.
      this.address = port > 0 ? new InetSocketAddress(ia, port) : null;
      this.tlsAddress = tlsPort > 0 ? new InetSocketAddress(ia, tlsPort) : null;
   }

   public InetSocketAddress toSocketAddress(boolean tls) {
      return tls ? tlsAddress : address;
   }

   /**
    * Unlike toSocketAddress, this appends the port even when it is zero or negative.
    */
   public String toIPString(boolean tls) {
      StringBuilder sb = new StringBuilder(21);
      IP.appendIP(sb, ip);
      sb.append(':');
      if (tls) {
         sb.append(tlsPort);
      } else {
         sb.append(port);
      }
      return sb.toString();
   }

   @Override
   public String toString() {
      // Yields host:ssid:ip:port:tlsPort, with an empty segment for a null host or ssid.
      StringBuilder sb = new StringBuilder(48);
      if (host != null) {
         sb.append(host);
      }
      sb.append(':');
      if (ssid != null) {
         sb.append(ssid);
      }
      sb.append(':');
      IP.appendIP(sb, ip);
      sb.append(':');
      sb.append(port);
      sb.append(':');
      sb.append(tlsPort);
      return sb.toString();
   }
}
