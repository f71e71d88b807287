/*
 * Callback that receives elements of type T one at a time.
 */
package com.talnevik.toolkit;

public interface Visitor<T> {
    void visit(T elem);
}
