/*
 * One-byte type codes that each message writes as its first byte and that MsgUtil.checkMessageType
 * compares with the expected message's code. The codes are grouped by area in blocks that start at
 * multiples of 16, so every code in a group shares its high four bits (connection 0x0_, sync 0x1_,
 * transfers 0x2_, filesystem 0x3_, restore 0x4_).
 */
package com.talnevik.autosync.proto;

public interface Messages {
    // connection management
    byte LOGIN = 1;
    byte LOGIN_ACK = 2;
    byte ERROR = 3;
    byte BYE = 4;
    byte AUTH_CHALLENGE = 5;
    byte AUTH_CHALLENGE_REPLY = 6;
    byte SWITCH_PROTOCOL = 7;
    byte OPEN_SESSION = 8;
    byte GET_SERVER_DESCRIPTOR = 9;
    byte SERVER_DESCRIPTOR = 10;

    // file sync
    byte START_SYNC = 16;
    byte GET_RULE_DEF = 17; // get rule definitions
    byte RULE_DEFINITION = 18;
    byte SYNC_DONE = 19;
    byte GET_FILE_DESCRIPTORS = 20;
    byte FILE_DESCRIPTORS = 21;
    byte PREPARE_TRANSFER = 22;
    byte GET_FILE = 23;
    byte PREPARE_TRANSFER_EXTENDED = 24;

    // file transfers
    byte FILE_START = 32;
    byte FILE_CHUNK = 33;
    byte FILE_END = 34;
    byte FILE_HASH = 35;
    byte FILE_START_EXTENDED = 36;
    byte FILE_SKIP = 37;

    // remote filesystem
    byte DIR_TREE_REQ = 48;
    byte DIR_TREE_REPLY = 49;
    byte USER_DIRS_REQ = 50;
    byte USER_DIRS_REPLY = 51;

    // restore
    byte START_RESTORE = 64;
    byte RESTORE_DONE = 65;

    /**
     * Byte is signed, so these two codes go out as 0xF0 and 0xF1, above every other code.
     */
    byte CLIENT_BROADCAST = -16;
    byte CLIENT_BROADCAST_REPLY = -15;
}
