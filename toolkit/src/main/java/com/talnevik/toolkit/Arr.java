/*
 * Static helpers for linear search and concatenation of arrays. indexOf compares with
 * Objects.equals, so a null value matches a null element, and contains delegates to it. Each
 * concat returns a new array with the first array's elements followed by the second's.
 */
package com.talnevik.toolkit;

import java.util.Arrays;
import java.util.Objects;

public class Arr {

    public static <T> int indexOf(T[] array, T value) {
        int n = array.length;
        for (int i = 0; i < n; i++) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }

    public static <T> boolean contains(T[] array, T value) {
        return indexOf(array, value) != -1;
    }

    public static <T> T[] concat(T[] array, T[] other) {
        // Arrays.copyOf keeps the runtime component type of the first array, which is what makes
        // the cast to T[] hold.
        Object[] mergeArr = Arrays.copyOf(array, array.length + other.length);
        System.arraycopy(other, 0, mergeArr, array.length, other.length);
        return (T[]) mergeArr;
    }

    public static int[] concat(int[] array, int[] other) {
        int[] mergeArr = Arrays.copyOf(array, array.length + other.length);
        System.arraycopy(other, 0, mergeArr, array.length, other.length);
        return mergeArr;
    }

}
