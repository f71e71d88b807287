/*
 * Single-method predicate that accepts or rejects a value of type T.
 */
package com.talnevik.toolkit;

/**
 * 过滤器
 */
public interface Filter<T> {
    boolean test(T target);
}
