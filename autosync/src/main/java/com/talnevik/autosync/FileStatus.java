package com.talnevik.autosync;

/**
 * All possible file states
 */
public enum FileStatus {
	/**
	 * FileSorter assigns exactly one of these to every entry it returns.
	 */
	NEW, UNCHANGED, MODIFIED, DELETED;
}
