/*
 * Runs one client and one server TCPConnection over loopback three times: plain TCP, TLS 1.2 and
 * TLS 1.3. For the TLS runs the client channel and the server acceptor share one pre-shared key. A
 * server thread accepts one connection and echoes each payload back through its own writer. The
 * client sends a large message and then a file in two chunks, and checks each echo with the
 * blocking take helper. It then closes and expects its close listener to report no error.
 */
package com.talnevik.toolkit.sec.cnx;

import com.talnevik.toolkit.cnx.BlockingCnxAcceptor;
import com.talnevik.toolkit.cnx.BlockingCnxAcceptorImpl;
import com.talnevik.toolkit.cnx.MessageHandler;
import com.talnevik.toolkit.cnx.TCPConnection;
import com.talnevik.toolkit.cnx.chan.TCPChannel;
import com.talnevik.toolkit.cnx.chan.TCPChannelImpl;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.cnx.writer.MsgBuffer;
import com.talnevik.toolkit.cnx.writer.Writable;
import com.talnevik.toolkit.sec.cnx.chan.TLSPSKChannel;
import com.talnevik.toolkit.sec.cnx.chan.TLSVersion;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A client and a server TCPConnection exchanging messages, over plain TCP and TLS-PSK.
 */
class TCPConnectionTest {

    static final int MAGIC = 1010101010;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Both sides use this provider: a one-byte identity and the 16 bytes of the given ASCII text
     * as the key.
     */
    static final PSKProvider KEYS = new SimplePSKProvider(new PSK(new byte[]{1}, "0123456789abcdef".getBytes()));

    enum Kind { PLAIN, TLS_12, TLS_13 }

    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(Kind.class)
    void clientAndServerExchangeMessages(Kind kind) throws Exception {
        // The TLS acceptor takes both 1.2 and 1.3, so one server setup serves both the TLS_12 and
        // the TLS_13 client.
        BlockingCnxAcceptor acceptor = kind == Kind.PLAIN
                ? new BlockingCnxAcceptorImpl()
                : new PSKCnxAcceptor(KEYS, TLSVersion.TLS_12_13);
        // Port 0 lets the system pick a free port, which getLocalPort then gives to the client
        // address.
        acceptor.open(LOOPBACK, 0);
        InetSocketAddress addr = new InetSocketAddress(LOOPBACK, acceptor.getLocalPort());

        // the server sends every message back
        Thread t = new Thread(() -> {
            try {
                // A one-element array lets the handler reach a writer that can only be built after
                // srv exists; echo[0] is set before connect, so no message reaches the handler
                // while it is still null.
                MessageWriter[] echo = new MessageWriter[1];
                MessageHandler handler = (size, buf) -> {
                    byte[] b = new byte[size];
                    buf.get(b);
                    echo[0].write(msg(b));
                };
                TCPConnection srv = new TCPConnection("srv", acceptor.accept(), handler, MAGIC, true);
                echo[0] = srv.buildWriter(16, 1 << 20);
                srv.connect(null);
            } catch (Exception e) {
                // A failure here is only printed; the test then fails when take times out.
                e.printStackTrace();
            }
        });
        t.start();

        TCPChannel chan = switch (kind) {
            case PLAIN -> new TCPChannelImpl(addr);
            case TLS_12 -> new TLSPSKChannel(addr, KEYS, TLSVersion.TLS_12);
            case TLS_13 -> new TLSPSKChannel(addr, KEYS, TLSVersion.TLS_13);
        };
        BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        BlockingQueue<String> closed = new LinkedBlockingQueue<>();
        TCPConnection clt = new TCPConnection("clt", chan, (size, buf) -> {
            byte[] b = new byte[size];
            buf.get(b);
            got.add(b);
        }, MAGIC, false);
        // Set before connect; the 5000-byte message below is about five times this 1024-byte size.
        clt.setInitReadBufferSize(1024);
        // String.valueOf turns a null cause into "null", which the end of the test expects after a
        // normal close.
        clt.connect(e -> closed.add(String.valueOf(e)));
        // Buffers range from 16 bytes up to 1 << 20 = 1048576 bytes, well above the 5000-byte
        // message.
        MessageWriter w = clt.buildWriter(16, 1 << 20);

        // larger than the client's first read buffer
        byte[] big = new byte[5000];
        // A fixed seed makes the payload the same on every run.
        new Random(1).nextBytes(big);
        w.write(msg(big));
        assertArrayEquals(big, take(got));

        // a file sent in chunks: a short count ends the file
        byte[] content = new byte[100];
        new Random(2).nextBytes(content);
        Path file = dir.resolve("f.bin");
        Files.write(file, content);
        try (FileChannel fc = FileChannel.open(file)) {
            // 65 bytes of payload: one marker byte (33) plus up to 64 file bytes.
            MsgBuffer chunk = w.prepareBuffer(65);
            chunk.put((byte) 33);
            // The 100-byte file fills the first chunk completely: 64 bytes.
            assertEquals(64, chunk.readFrom(fc, 64));
            w.write(chunk);
            MsgBuffer last = w.prepareBuffer(65);
            last.put((byte) 33);
            // Only 100 - 64 = 36 bytes remain, fewer than the 64 asked for, so this short count
            // marks the last chunk.
            assertEquals(36, last.readFrom(fc, 64));
            w.write(last);
        }
        byte[] first = take(got);
        assertEquals(33, first[0]);
        // Echo bytes 1..64 follow the marker and must equal file bytes 0..63.
        assertArrayEquals(Arrays.copyOfRange(content, 0, 64), Arrays.copyOfRange(first, 1, 65));
        byte[] second = take(got);
        // The second echo carries file bytes 64..99 in its positions 1..36.
        assertArrayEquals(Arrays.copyOfRange(content, 64, 100), Arrays.copyOfRange(second, 1, 37));

        clt.close();
        // Waits up to 10 seconds for the close listener to fire.
        assertEquals("null", closed.poll(10, TimeUnit.SECONDS));
        acceptor.close();
    }

    /**
     * encodedSize equals the array length because writeTo puts the whole array.
     */
    static Writable msg(byte[] bytes) {
        return new Writable() {
            public int encodedSize() { return bytes.length; }
            public void writeTo(ByteBuffer buf) { buf.put(bytes); }
        };
    }

    /**
     * poll returns null after 10 seconds, which assertNotNull turns into a failure with a message.
     */
    static byte[] take(BlockingQueue<byte[]> q) throws InterruptedException {
        byte[] b = q.poll(10, TimeUnit.SECONDS);
        assertNotNull(b, "no message received");
        return b;
    }
}
