/*
 * Fixed values both peers must agree on: the handshake magic number and protocol version, the
 * multicast group and port, and three TCP ports.
 */
package com.talnevik.autosync.proto;

public interface Protocol {
    // TCP Handshake constants
    int MAGIC_NUMBER = 1010101010;
    short VERSION = 7;

    // network constants
    String MULTICAST_ADDR = "239.255.10.10";
    int MULTICAST_PORT = 10101;

    // TCP
    int TCP_ADMIN_PORT = 42100;
    int TCP_MAIN_PORT = 42101;
    int TCP_TLS_PORT = 42102;
}
