package com.talnevik.autosync.server.admin;

import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.chan.TCPChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AdminIO {

    private static final int BUFFER_SIZE = 64;
    private final char[] charBuffer = new char[BUFFER_SIZE];

    private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    void waitForClose(TCPChannel chan) {
        buffer.clear();
        try {
            chan.read(buffer);
        } catch (IOException ignore) {
            //close connexion.
        } finally {
            Close.close(chan);
        }
    }

    /**
     * Read up to BUFFER_SIZE characters, or until '\n' or '\r' is reached.
     * The at most BUFFER_SIZE first characters are read. The rest of the line
     * is ignored.
     * @param chan the channel to read from
     * @return the string or null if there is no more data in the channel.
     * @throws IOException if an error occurs
     */
    String readLine(TCPChannel chan) throws IOException {
        buffer.clear();
        int size = chan.read(buffer);
        if (size < 0) return null;
        size = buffer.position();
        buffer.flip();
        for (int i=0; i < size; ++i) {
            char ch = (char) buffer.get();
            if (ch == '\n' || ch == '\r') {
                size = i;
                break;
            } else {
                charBuffer[i] = ch;
            }
        }
        return new String(charBuffer, 0, size);
    }

    void sendLine(String msg, TCPChannel chan) throws IOException {
        buffer.clear();
        for (int i = 0; i < msg.length(); ++i)
            buffer.put((byte)msg.charAt(i));
        buffer.put((byte)'\n');
        buffer.flip();
        chan.write(buffer);
    }
}
