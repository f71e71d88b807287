/*
 * Extends the datagram wrapper into a multicast endpoint. Construction fixes the protocol family
 * and sets address reuse and the outgoing interface. open() binds to the wildcard address on the
 * given port and joins the group on that interface. close() drops the membership before closing
 * the channel. The membership key sits in an AtomicReference so close() drops it at most once.
 * build() chooses IPv4 or IPv6 from the resolved group address.
 */
package com.talnevik.toolkit.j.cnx.chan;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.MembershipKey;
import java.util.concurrent.atomic.AtomicReference;

public class MulticastChannel2 extends DisconnectedChannelImpl2 {

    private final NetworkInterface netInterface;
    private final InetAddress group;
    /**
     * Holds null until open() joins the group, and is set back to null by close().
     */
    private final AtomicReference<MembershipKey> key;

    public MulticastChannel2(
        ProtocolFamily     family,
        NetworkInterface   netInterface,
        InetAddress        group,
        int                port
    ) throws IOException {
        // InetSocketAddress(port) is the wildcard address, so the socket accepts datagrams sent to
        // the group on that port rather than only those sent to one local address.
        super(family, new InetSocketAddress(port));
        this.netInterface = netInterface;
        this.group = group;
        this.key = new AtomicReference<>();

        // Address reuse must be set before the bind in open(); it lets several sockets on this
        // host bind the same multicast port.
        this.chan.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        // Chooses the interface that outgoing multicast datagrams leave from.
        this.chan.setOption(StandardSocketOptions.IP_MULTICAST_IF, netInterface);
    }

    public void setTimeToLive(int ttl) throws IOException {
        // Limits how many router hops outgoing multicast datagrams may cross; for example, 1 keeps
        // them on the local segment.
        this.chan.setOption(StandardSocketOptions.IP_MULTICAST_TTL, ttl);
    }

    @Override
    public void open() throws IOException {
        // With a null group, open() neither binds nor joins, and the key stays null.
        if (group == null) {
            return;
        }
        super.open();
        // join needs the channel's protocol family to match the group's address type, which
        // build() arranges.
        this.key.set(this.chan.join(this.group, this.netInterface));
    }

    @Override
    public SocketAddress receive(ByteBuffer buffer) throws IOException {
        return this.chan.receive(buffer);
    }

    @Override
    public int send(ByteBuffer buffer, SocketAddress addr) throws IOException {
        return this.chan.send(buffer, addr);
    }

    @Override
    public void close() throws IOException {
        // getAndSet(null) hands the key to only one caller, so a second or concurrent close()
        // skips the drop.
        final var key = this.key.getAndSet(null);
        if (key != null) {
            key.drop();
        }
        this.chan.close();
    }

    public static MulticastChannel2 build(NetworkInterface interf, String groupString, int port) throws IOException {
        final var group = InetAddress.getByName(groupString);
        if (group instanceof Inet4Address) {
            return new MulticastChannel2(StandardProtocolFamily.INET, interf, group, port);
        }
        return new MulticastChannel2(StandardProtocolFamily.INET6, interf, group, port);
    }

}
