package com.talnevik.toolkit.cnx;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.chan.MulticastChannel;
import com.talnevik.toolkit.cnx.reader.DisconnectedReader;
import com.talnevik.toolkit.cnx.writer.DisconnectedWriter;
import com.talnevik.toolkit.cnx.writer.MessageWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;

/**
 * Perform multicast disconnection to a multicast group.
 * <p>
 * NB: this connection only receives messages sent to the multicast group. In other words, it will not capture regular messages
 * sent to the peer.
 */
public class MulticastConnection extends AbstractUDPConnection {

    private final MulticastChannel chan;

    public MulticastConnection(String name, NetworkInterface netiface, InetAddress address, int port,
                               DisconnectedMessageHandler handler, int magicNumber, ConnectionMode readWrite)
            throws IOException {
        // Builds a channel on the given interface for the group address and port.
        this(name,
                new MulticastChannel(netiface, address, port),
                address, port, handler, magicNumber,
                readWrite);
    }

    public MulticastConnection(String name, MulticastChannel chan, InetAddress address, int port,
                               DisconnectedMessageHandler handler, int magicNumber, ConnectionMode readWrite) {
        super(name);
        this.chan = chan;
        // The reader and writer exist only for the enabled directions and are null otherwise. The
        // setters below skip a null one.
        this.reader = readWrite.isRead() ?
                new DisconnectedReader(name + "-reader", this, chan, handler, magicNumber) :
                null;
        this.writer = readWrite.isWrite() ?
                new DisconnectedWriter(name + "-writer", this, chan, new InetSocketAddress(address, port), magicNumber) :
                null;
    }

    /**
     * Set the time-to-live attribute for future communications
     *
     * @param ttl Time to live value
     */
    public void setTimeToLive(int ttl) throws IOException {
        chan.setTimeToLive(ttl);
    }

    /**
     * Set the underlying reader buffer size in bytes (if reading is enabled)
     *
     * @param size Buffer size
     */
    public void setReadBufferSize(int size) {
        if (reader != null) {
            ((DisconnectedReader) reader).setBufferSize(size);
        }
    }

    /**
     * Set the underlying writer maximum message size in bytes (if writing is enabled)
     *
     * @param size Message size
     */
    public void setWriterMsgCapacity(int size) {
        if (writer != null) {
            ((DisconnectedWriter) writer).setMsgCapacity(size);
        }
    }

    @Override
    protected void openChannel() throws IOException {
        chan.open();
    }

    @Override
    protected void closeChannel() {
        Close.close(chan);
    }

    @Override
    public int getLocalPort() {
        return chan.getLocalPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return chan.getLocalAddress();
    }

    @Override
    public MessageWriter buildWriter(int minMsgSize, int maxMsgSize) {
        // Requires a mode with writing. In a read-only mode writer is null.
        return writer.getSession(minMsgSize, maxMsgSize);
    }
}
