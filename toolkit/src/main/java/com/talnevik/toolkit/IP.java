/*
 * Turns raw address bytes into text and picks one LAN IPv4 address for this host. A 4-byte array
 * becomes dotted decimal. Any other length becomes colon-separated groups of two bytes each,
 * rendered through Hexa.appendAsHex. The to...String methods wrap the matching append method in a
 * presized builder. getLanIPv4 scans network interfaces that are up and not loopback, collects
 * their site-local IPv4 addresses and reduces them to one with higherAddress.
 */
package com.talnevik.toolkit;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class IP {

    public static String toIPString(byte[] bytes) {
        if (bytes.length==4)
            return toIPv4String(bytes);
        else
            return toIPv6String(bytes);
    }

    public static String toIPv4String(byte[] bytes) {
        StringBuilder sb = new StringBuilder(15);
        appendIPv4(sb, bytes);
        return sb.toString();
    }

    public static String toIPv6String(byte[] bytes) {
        StringBuilder sb = new StringBuilder(39);
        appendIPv6(sb, bytes);
        return sb.toString();
    }

    public static void appendIP(StringBuilder sb, byte[] bytes) {
        if (bytes.length==4)
            appendIPv4(sb, bytes);
        else
            appendIPv6(sb, bytes);
    }

    public static void appendIPv4(StringBuilder sb, byte[] bytes) {
        if (bytes==null || bytes.length<=0) return;

        // Masking with 0xff reads each byte as unsigned, so the byte -64 prints as 192.
        sb.append(bytes[0]&0xff);
        for (int i=1; i<bytes.length; i++)
            sb.append('.').append(bytes[i]&0xff);
    }

    public static void appendIPv6(StringBuilder sb, byte[] bytes) {
        if (bytes==null || bytes.length<=1) return;

        Hexa.appendAsHex(sb, bytes[0]);
        Hexa.appendAsHex(sb, bytes[1]);
        // Each pass consumes two bytes, starting at index 2, so a 16-byte address gives eight
        // groups.
        for (int i=2; i<bytes.length-1;) {
            sb.append(':');
            Hexa.appendAsHex(sb, bytes[i++]);
            Hexa.appendAsHex(sb, bytes[i++]);
        }
    }

    public static boolean isLocal(byte[] bytes) throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByAddress(bytes);
        return inetAddress.isSiteLocalAddress()
            || inetAddress.isLinkLocalAddress();
    }

    public static byte[] getLanIPv4() throws SocketException {
        // Stays null when no up, non-loopback interface has a site-local IPv4 address.
        byte[] r = null;
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            if (networkInterface.isLoopback()) continue;
            if (!networkInterface.isUp()) continue;

            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress inetAddress = inetAddresses.nextElement();
                if (inetAddress instanceof Inet4Address) {
                    if (inetAddress.isSiteLocalAddress())
                        r = higherAddress(r, inetAddress.getAddress());
                }
            }
        }
        return r;
    }

    private static byte[] higherAddress(byte[] ip1, byte[] ip2) {
        if (ip1==null) return ip2;
        if (ip2==null) return ip1;
        // Only the first octet is compared, and on a tie the second argument (the address found
        // later) wins. For example, 192.x is kept over 10.x.
        if ((ip1[0]&0xff)>(ip2[0]&0xff)) return ip1;
        return ip2;
    }
}
