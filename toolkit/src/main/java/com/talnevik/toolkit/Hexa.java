package com.talnevik.toolkit;

public class Hexa {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Appends the byte as two lower-case hex digits, e.g. 10 gives "0a".
     */
    public static void appendAsHex(StringBuilder sb, byte b) {
        sb.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
    }
}
