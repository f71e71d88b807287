package com.talnevik.autosync.proto;

/**
 * Numeric codes sent as 4-byte ints in messages. Peers compare the raw numbers, so existing values
 * must keep their meaning.
 */
public interface Errors {

    /**
     * Login has been denied.
     */
    int LOGIN_NAK = 1;

    /**
     * A new batch of files is being sent.
     */
    int SEND_STARTED = 2;

    /**
     * Could not delete file
     */
    int CANT_DELETE_FILE = 3;

    /**
     * Could not create file
     */
    int CANT_CREATE_FILE = 4;

    /**
     * An IO error occurred during transfer.
     */
    int IO_ERROR = 5;

    /**
     * The current batch has been stopped.
     */
    int SEND_STOPPED = 6;

    /**
     * Unknown message received.
     */
    int UNKNOWN_MSG = 7;

    /**
     * Recognized but unsupported just now.
     */
    int UNSUPPORTED_MSG = 8;

    /**
     * Protocol version not supported.
     */
    int UNSUPPORTED_PROTOCOL = 9;

    /**
     * Requested file does not exist.
     */
    int FILE_DOES_NOT_EXIST = 10;

    /**
     * There is not enough space on the filesystem.
     */
    int NOT_ENOUGH_DISK_SPACE = 11;

    /**
     * The file exists on the server but it
     * cannot be read.
     */
    int CANT_READ_FILE = 12;

    /**
     * The operation mode wanted by the client is not supported by the server.
     */
    int UNSUPPORTED_AUTH_MODE = 13;
}
