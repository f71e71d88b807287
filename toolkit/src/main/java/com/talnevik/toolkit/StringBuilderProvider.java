package com.talnevik.toolkit;

/**
 * Hands out builders for temporary text. release is called when the caller is done with one.
 */
public interface StringBuilderProvider {

    /** Get and clear instance */
    StringBuilder get ();
    StringBuilder get (int minCapacity);
    void release(StringBuilder sb);
}
