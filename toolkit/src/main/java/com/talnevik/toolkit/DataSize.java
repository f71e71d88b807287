/*
 * Converts between byte counts and short texts such as "10MB" or "4GiB". parse splits the text
 * after its last digit into a number and a unit suffix, then multiplies by the unit's factor.
 * format picks the largest decimal unit that divides the value exactly, then tries binary units,
 * and otherwise prints plain bytes. "max" and Long.MAX_VALUE map to each other, and null or empty
 * text parses to 0.
 */
package com.talnevik.toolkit;

/**
 * Utility class for input/output data sizes with some units abbreviated as constants:
 * {@code k, K: kilo; m, M: mega; g, G: giga; t, T: tera}
 */
public class DataSize {
    /**
     * Indices line up with UNITS_DEC, and each factor is a multiple of the one before, which
     * findUnit relies on.
     */
    private final static long[] FACTORS_DEC = {1000, 1000_000, 1000_000_000, 1000_000_000_000L};
    private final static String[] UNITS_DEC = {"KB", "MB", "GB", "TB"};

    private final static long[] FACTORS_BIN = {1024, 1024 * 1024, 1024 * 1024 * 1024, 1024L * 1024 * 1024 * 1024};
    private final static String[] UNITS_BIN = {"KiB", "MiB", "GiB", "TiB"};

    public static long parse(String str) {
        if (Str.emptyOrNull(str)) {
            return 0L;
        }

        if ("max".equalsIgnoreCase(str)) {
            return Long.MAX_VALUE;
        }

        long multiplier;
        // For "512MiB" the last digit is at index 2, so offset is 3, the number is "512" and the
        // unit is "MiB", giving 536870912. Text with no digit gives offset 0, and Long.valueOf("")
        // throws NumberFormatException; so does "1.5G", because "1.5" is not a long.
        int offset = getUnitOffset(str);
        long value = Long.valueOf(str.substring(0, offset));
        if (offset < str.length()) {
            multiplier = getMultiplier(str.substring(offset, str.length()));
            // The product is not range-checked, so a result above Long.MAX_VALUE wraps around.
            value *= multiplier;
        }
        return value;
    }

    private static int getUnitOffset(String str) {
        for (int i = str.length() - 1; i >= 0; i--) {
            char ch = str.charAt(i);
            if (Character.isDigit(ch)) {
                return i + 1;
            }
        }
        return 0;
    }

    private static long getMultiplier(String unit) {
        // Trimming lets "10 MB" parse; matching is exact against the listed spellings, so for
        // example "mB" or "MIB" throws.
        switch (unit.trim()) {
            case "t":
            case "T":
            case "tb":
            case "Tb":
            case "TB":
                return 1000_000_000_000L;
            case "tib":
            case "TiB":
                return 1024L * 1024 * 1024 * 1024;
            case "g":
            case "G":
            case "gb":
            case "Gb":
            case "GB":
                return 1000_000_000;
            case "gib":
            case "GiB":
                return 1024 * 1024 * 1024;
            case "m":
            case "M":
            case "mb":
            case "Mb":
            case "MB":
                return 1000_000;
            case "mib":
            case "MiB":
                return 1024 * 1024;
            case "k":
            case "K":
            case "kb":
            case "Kb":
            case "KB":
                return 1000;
            case "kib":
            case "KiB":
                return 1024;
            default:
                throw new IllegalArgumentException("Unsupported size unit: " + unit);
        }
    }

    public static String format(long value) {
        // Zero is divisible by every factor and would otherwise be printed as "0TB".
        if (value == 0)
            return "0";

        if (value == Long.MAX_VALUE)
            return "max";

        // dec
        int di = findUnit(value, FACTORS_DEC, UNITS_DEC);
        if (di != -1) {
            // 3000000 is divisible by 1000 and by 1000000 but not by 1000000000, so di is 1 and
            // the result is "3MB".
            return Long.toString(value / FACTORS_DEC[di]) + UNITS_DEC[di];
        }

        // bin
        int bi = findUnit(value, FACTORS_BIN, UNITS_BIN);
        if (bi != -1) {
            return Long.toString(value / FACTORS_BIN[bi]) + UNITS_BIN[bi];
        }

        return Long.toString(value);
    }

    /**
     * Returns the index of the last factor in the run of factors that divide value, or -1 if the
     * first does not. For 2048: the decimal search gives -1, and in the binary search 1024 divides
     * but 1048576 does not, so the result is 0, giving "2KiB". For 1536 both searches give -1, so
     * format prints "1536".
     */
    private static int findUnit(long value, long[] factors, String[] units) {
        for (int i = 0; i < factors.length; i++) {
            if (value % factors[i] != 0) {
                return i - 1;
            }
        }
        return factors.length - 1;
    }

}
