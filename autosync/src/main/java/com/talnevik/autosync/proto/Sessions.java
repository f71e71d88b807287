/*
 * Session kinds as short values 0 to 4, the same width as OpenSessionMsg's type field.
 */
package com.talnevik.autosync.proto;

public interface Sessions {
    short CONNECTION_TEST = 0;
    short FULL_SYNC = 1;
    short INCREMENTAL_SYNC = 2;
    short DIR_TREE = 3;
    short RESTORE = 4;
}
