/*
 * Tests connections end to end over loopback. An idle TCP connection must survive on keep-alives,
 * and a TCP length header near the int limit, written from a raw socket, must end the connection.
 * A UDP writer and a multicast writer must each be read back by their readers. The helpers build
 * messages from byte arrays, collect received payloads into queues, and wait up to 10 seconds for
 * each one. Close listeners turn a null cause into an Exception, because LinkedBlockingQueue
 * rejects null elements.
 */
package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.cnx.chan.TCPChannelImpl;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.cnx.writer.Writable;
import org.junit.jupiter.api.Test;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionTest {

    static final int MAGIC = 1010101010;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** A message of the given bytes. */
    static Writable msg(byte[] bytes) {
        return new Writable() {
            public int encodedSize() { return bytes.length; }
            public void writeTo(ByteBuffer buf) { buf.put(bytes); }
        };
    }

    static byte[] take(BlockingQueue<byte[]> q) throws InterruptedException {
        byte[] b = q.poll(10, TimeUnit.SECONDS);
        assertNotNull(b, "no message received");
        return b;
    }

    /** Collects every message's payload. */
    static MessageHandler collect(BlockingQueue<byte[]> q) {
        return (size, buf) -> {
            byte[] b = new byte[size];
            buf.get(b);
            q.add(b);
        };
    }

    @Test
    void idleTcpConnectionIsKeptOpenByKeepAlives() throws Exception {
        BlockingCnxAcceptorImpl acceptor = new BlockingCnxAcceptorImpl();
        acceptor.open(LOOPBACK, 0);
        BlockingQueue<byte[]> atServer = new LinkedBlockingQueue<>();
        // Stays empty as long as neither connection reports a close.
        BlockingQueue<Throwable> closed = new LinkedBlockingQueue<>();
        Thread t = new Thread(() -> {
            try {
                TCPConnection srv = new TCPConnection("srv", acceptor.accept(), collect(atServer), MAGIC, true);
                // both sides take this read timeout; keep-alives go out at half of it
                srv.setTimeout(400);
                srv.connect(e -> closed.add(e == null ? new Exception("closed") : e));
            } catch (Exception e) {
                closed.add(e);
            }
        });
        t.start();
        TCPChannel chan = new TCPChannelImpl(new InetSocketAddress(LOOPBACK, acceptor.getLocalPort()));
        TCPConnection clt = new TCPConnection("clt", chan, collect(new LinkedBlockingQueue<>()), MAGIC, false);
        clt.connect(e -> closed.add(e == null ? new Exception("closed") : e));

        // 2000 ms is five read timeouts of 400 ms, so without keep-alives a side would time out
        // and report a close.
        Thread.sleep(2000);
        // peek checks the queue without taking an element from it.
        assertNull(closed.peek(), "connection dropped while idle");
        // A message sent after the idle period must still arrive, which shows the connection
        // stayed usable.
        clt.buildWriter(16, 1024).write(msg(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, take(atServer));
        clt.close();
        acceptor.close();
    }

    @Test
    void lengthNearTheIntLimitEndsTheTcpConnection() throws Exception {
        BlockingCnxAcceptorImpl acceptor = new BlockingCnxAcceptorImpl();
        acceptor.open(LOOPBACK, 0);
        // A raw socket plays the peer, so any header value can be sent.
        try (Socket peer = new Socket(LOOPBACK, acceptor.getLocalPort())) {
            BlockingQueue<Throwable> closed = new LinkedBlockingQueue<>();
            // No reference to the server connection is kept; its close listener is the only way to
            // observe it.
            new TCPConnection("srv", acceptor.accept(), collect(new LinkedBlockingQueue<>()), MAGIC, true)
                    .connect(e -> closed.add(e == null ? new Exception("closed") : e));
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            // DataOutputStream writes ints big-endian, the default order of ByteBuffer: the magic
            // number, then the length.
            out.writeInt(MAGIC);
            // The length is 2147483645; the test expects the connection to end, not to wait for
            // that many bytes.
            out.writeInt(Integer.MAX_VALUE - 2);
            assertNotNull(closed.poll(10, TimeUnit.SECONDS), "reader still waiting");
        }
        acceptor.close();
    }

    @Test
    void udpAndMulticastWritersAreReadByTheirReaders() throws Exception {
        BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        // Port 0 and a null address leave the choice of local endpoint to the connection; a
        // READ-only connection needs the handler.
        UDPConnection reader = new UDPConnection("r", 0, null, 0, collect(got), MAGIC, ConnectionMode.READ);
        reader.connect();
        // The writer targets the port the reader actually got and needs no handler, since it only
        // writes.
        UDPConnection writer = new UDPConnection("w", 0, LOOPBACK, reader.getLocalPort(), null, MAGIC, ConnectionMode.WRITE);
        writer.connect();
        MessageWriter w = writer.buildWriter(16, 1024);
        w.write(msg("udp".getBytes()));
        assertEquals("udp", new String(take(got)));
        writer.close();
        reader.close();

        BlockingQueue<byte[]> mgot = new LinkedBlockingQueue<>();
        NetworkInterface lo = NetworkInterface.getByInetAddress(LOOPBACK);
        MulticastConnection mc = new MulticastConnection("m", lo, InetAddress.getByName("239.255.10.11"), 10111,
                (len, buf, from) -> {
                    byte[] b = new byte[len];
                    buf.get(b);
                    mgot.add(b);
                }, MAGIC, ConnectionMode.READ_WRITE);
        // A time-to-live of 0 keeps the datagrams on this host.
        mc.setTimeToLive(0);
        mc.connect();
        // READ_WRITE lets this one connection read back the message it sent to the group.
        mc.buildWriter(16, 1024).write(msg("group".getBytes()));
        assertEquals("group", new String(take(mgot)));
        mc.close();
    }
}
