/*
 * A chunk message is one type byte plus 64 KiB of file data.
 */
package com.talnevik.autosync;

public interface MsgSize {

	int FILE_CHUNK_SIZE = 64 * 1024;

	int FILE_CHUNK_MSG_SIZE = 1 + FILE_CHUNK_SIZE; //65537
	int MIN_MSG_SIZE = FILE_CHUNK_MSG_SIZE;
	int MAX_MSG_SIZE = 16 + 16 * FILE_CHUNK_SIZE; //1048592

}
