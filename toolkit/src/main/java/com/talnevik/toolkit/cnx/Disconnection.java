package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.chan.DisconnectedChannel;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.cnx.writer.Writable;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Connection that does not expect a single peer.
 */
public class Disconnection implements Connection {

    private static final Log log = Logr.get(Disconnection.class);

    /**
     * Default buffer size
     */
    public static final int BUF_SIZE = 64 * 1024; // 64KiB

    private final DisconnectedChannel chan;

    private final int magicNumber;
    /**
     * A single buffer serves both reads and writes, so calls on one instance must not overlap. Its
     * capacity bounds message size.
     */
    private final ByteBuffer buffer;

    private ConnectionListener listener;

    public Disconnection(DisconnectedChannel channel, int magicNumber) {
        this(channel, magicNumber, BUF_SIZE);
    }

    public Disconnection(DisconnectedChannel chan, int magicNumber, int bufferSize) {
        this.chan = chan;
        this.magicNumber = magicNumber;
        // Reusable buffer
        this.buffer = ByteBuffer.allocate(bufferSize);
    }

    /**
     * Set the read timeout of the underlying channel
     *
     * @param timeout Timeout in milliseconds
     */
    public void setReadTimeout(int timeout) throws IOException {
        chan.setReadTimeout(timeout);
    }

    /**
     * Get the read timeout of the underlying channel
     *
     * @return Timeout in milliseconds
     */
    public int getReadTimeout() throws IOException {
        return chan.getReadTimeout();
    }

    /**
     * Sends a message through the current channel
     */
    public void write(Writable writable, SocketAddress socketAddress) throws IOException {
        // Header layout: magic number in bytes 0-3, content length in bytes 4-7, content from byte
        // 8.
        int contentStart = 4 * 2;
        // Write magic number, content length and content
        buffer.clear();
        buffer.putInt(magicNumber);
        // The length slot is skipped and filled once the content size is known. For example, 20
        // content bytes give a length of 20 and a 28-byte datagram.
        buffer.position(contentStart);
        writable.writeTo(buffer);
        // Content length
        buffer.putInt(contentStart - 4, buffer.position() - contentStart);
        // Send buffer directly
        buffer.flip();
        chan.send(buffer, socketAddress);
    }

    /**
     * Sends a message through the current channel
     */
    public ByteBuffer write(ByteBuffer message, SocketAddress socketAddress) throws IOException {
        buffer.clear();
        buffer.putInt(magicNumber);
        // The length is the bytes left in message. put() then consumes them all, so the returned
        // buffer has none remaining.
        buffer.putInt(message.remaining());
        buffer.put(message);
        // Send buffer directly
        buffer.flip();
        chan.send(buffer, socketAddress);
        return message;
    }

    /**
     * Reads the current datagram on the current channel and sends the content to the provided handler
     */
    public void read(DisconnectedMessageHandler handler) throws IOException {
        buffer.clear();
        SocketAddress address = chan.receive(buffer);
        // Fewer than 8 bytes cannot hold both header ints.
        if (buffer.position() >= 8) { // Minimum message size: headers
            buffer.flip();
            // Check magic number
            if (buffer.getInt() != magicNumber) {
                buffer.position(buffer.position() - 4); // Move back to unread magic number bytes
                log.w("Wrong magic number: " + buffer.getInt() + " (expected: " + magicNumber + ")");
                return;
            }
            // Compute message length (should always be the remaining bytes)
            int len = buffer.getInt();
            // Trailing bytes beyond len are left in the buffer. The handler receives it positioned
            // at the content start.
            if (len <= buffer.remaining()) {
                handler.handle(len, buffer, address);
            } else { // No more bytes to read in the buffer
                log.w("Truncated message: size=",
                        (len + 4), " read=", buffer.limit(), " buffer=", buffer.capacity());
            }
        } else {
            log.w("Truncated message: read=", buffer.position());
        }
    }

    /* Connection */

    @Override
    public void connect() throws IOException {
        chan.open();
    }

    @Override
    public void connect(ConnectionListener listener) {
        // Stored before opening so an open failure, and any later close, can reach it.
        this.listener = listener;
        try {
            chan.open();
        } catch (IOException e) {
            if (listener == null) {
                // No connection listener => just fail
                throw new RuntimeException(e);
            } else { // Failure on first connect => forward the IOException to the provided disconnection listener
                listener.onDisconnect(e);
            }
        }
    }

    /**
     * Closes the channel and notifies the listener
     */
    @Override
    public void close() {
        close(null, false);
    }

    @Override
    public void close(Throwable error, boolean joinWorkers) {
        Close.close(chan);
        if (listener != null) {
            listener.onDisconnect(error);
            // Cleared after notifying so repeated close calls report the disconnection only once.
            listener = null;
        }
    }

    @Override
    public MessageWriter buildWriter(int minMsgSize, int maxMsgSize) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLocalPort() {
        return chan.getLocalPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return chan.getLocalAddress();
    }
}
