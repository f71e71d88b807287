/*
 * Holds one pre-shared key as an identity bytes and key bytes pair.
 */
package com.talnevik.toolkit.sec.cnx;

public record PSK(byte[] identity, byte[] key) {
}
