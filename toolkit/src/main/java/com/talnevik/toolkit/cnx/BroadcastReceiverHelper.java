package com.talnevik.toolkit.cnx;

import java.net.NetworkInterface;

/**
 * Helper class to handle {@link BroadcastReceiver} specific behavior
 *
 * @see BroadcastReceiver
 */
public interface BroadcastReceiverHelper {

    /**
     * Builds a connection listener for the provided connection
     *
     * @param connection Monitored broadcast connection instance
     * @return Associated listener
     */
    ConnectionListener getListener(Connection connection);

    /**
     * Builds a message handler for the provided network interface
     *
     * @param ni Source network interface for the expected messages
     * @return Associated message handler
     */
    DisconnectedMessageHandler buildMessageHandler(NetworkInterface ni);
}
