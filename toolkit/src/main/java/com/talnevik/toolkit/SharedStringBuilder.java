/*
 * Gives each thread its own reusable StringBuilder, emptied on every get. A caller must be
 * finished with one result before the same thread calls get again.
 */
package com.talnevik.toolkit;

public class SharedStringBuilder extends ThreadLocal<StringBuilder> implements StringBuilderProvider {

    private final int initialCapacity;
    private final int maxCapacity;

    public SharedStringBuilder(int initialCapacity, int maxCapacity) {
        this.initialCapacity = initialCapacity;
        this.maxCapacity = maxCapacity;
    }

    @Override
    protected StringBuilder initialValue() {
        return new StringBuilder(initialCapacity);
    }

    @Override
    public StringBuilder get() {
        StringBuilder sb = super.get();
        sb.setLength(0);
        return sb;
    }

    @Override
    public StringBuilder get(int minCapacity) {
        StringBuilder sb = get();
        sb.ensureCapacity(minCapacity);
        return sb;
    }

    @Override
    public void release(StringBuilder sb) {
        // A builder grown past maxCapacity is cut back: setLength followed by trimToSize leaves
        // its capacity at maxCapacity, so with a limit of 1024 a capacity of 4096 shrinks to 1024.
        if (sb.capacity()>maxCapacity) {
            sb.setLength(maxCapacity);
            sb.trimToSize();
        }
    }
}
