/*
 * Allocates a new builder on every get and ignores release, so nothing is shared between callers
 * or threads.
 */
package com.talnevik.toolkit;

public class TempStringBuilder implements StringBuilderProvider {

    public static final TempStringBuilder INSTANCE = new TempStringBuilder();

    @Override
    public StringBuilder get() {
        return new StringBuilder();
    }

    @Override
    public StringBuilder get(int minCapacity) {
        return new StringBuilder(minCapacity);
    }

    @Override
    public void release(StringBuilder sb) {
    }
}
