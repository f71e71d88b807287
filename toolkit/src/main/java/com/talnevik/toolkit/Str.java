/*
 * Null-tolerant string checks, comparison of substring ranges and joining of values with a
 * separator.
 */
package com.talnevik.toolkit;

import java.util.Iterator;

public class Str {

    public static boolean emptyOrNull(String str) {
        return (str==null || str.isEmpty());
    }

    public static boolean notEmpty(String str) {
        return (str!=null && !str.isEmpty());
    }

    public static String trim(String str) {
        if (str==null) return null;
        return str.trim();
    }

    /** Compare two parts of strings.
     * @param str1 string
     * @param pos1 begin index
     * @param end1 end index
     * @param str2 fixed value to compare with
     * @param pos2 begin index
     * @param end2 end index
     * @return 0 if equals
     */
    public static int compare(String str1, int pos1, int end1, String str2, int pos2, int end2) {
        // Ranges are half-open, [pos1,end1) and [pos2,end2). The result is the difference of the
        // first unequal chars, otherwise the difference in length. For example, "abc" over 0..2
        // against "abd" over 0..3 matches a and b, then returns 2-3 = -1.
        int len1 = end1-pos1;
        int len2 = end2-pos2;

        for (int i=0; i<Math.min(len1, len2); i++) {
            int d = str1.charAt(pos1+i)-str2.charAt(pos2+i);
            if (d!=0) return d;
        }
        return len1-len2;
    }

    public static int compareIgnoreCase(String str1, int pos1, int end1, String str2, int pos2, int end2) {
        int len1 = end1-pos1;
        int len2 = end2-pos2;

        for (int i=0; i<Math.min(len1, len2); i++) {
            // Each char is upper-cased separately before subtracting, so 'a' and 'A' count as
            // equal.
            int d = Character.toUpperCase(str1.charAt(pos1+i))-Character.toUpperCase(str2.charAt(pos2+i));
            if (d!=0) return d;
        }
        return len1-len2;
    }

    public static String join(String separator, Object... objects) {
        // No objects gives an empty string, and a null element is appended by StringBuilder as the
        // text null.
        if (objects.length==0) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(objects[0]);
        for (int i=1; i<objects.length; i++)
            sb.append(separator).append(objects[i]);
        return sb.toString();
    }

    public static String join(String separator, Iterable<?> objects) {
        // Same joining for any Iterable: the first element is written without a leading separator.
        Iterator<?> iterator = objects.iterator();
        if (!iterator.hasNext()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(iterator.next());
        while (iterator.hasNext())
            sb.append(separator).append(iterator.next());
        return sb.toString();
    }
}
