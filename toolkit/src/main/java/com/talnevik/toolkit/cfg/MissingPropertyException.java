/*
 * Unchecked error Props throws when a mandatory property key is not set.
 */
package com.talnevik.toolkit.cfg;

public class MissingPropertyException extends RuntimeException {
	public MissingPropertyException(String message) {
		super(message);
	}
}
