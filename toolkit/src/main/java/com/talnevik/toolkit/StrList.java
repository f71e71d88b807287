/*
 * Writes a collection of strings as separator-joined text that StrListParser can read back, and
 * hands parsing of such text to that class. Values are escaped rather than wrapped in quotes.
 */
package com.talnevik.toolkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Optionally wrap by quotes and separate by commas or other separator like space.
 */
public class StrList {

    public static String toString(Collection<String> values, char separator) {
        Iterator<String> iterator = values.iterator();
        if (!iterator.hasNext()) return "";
        StringBuilder sb = new StringBuilder();
        appendValue(sb, iterator.next(), separator);
        while (iterator.hasNext()) {
            sb.append(separator);
            appendValue(sb, iterator.next(), separator);
        }
        return sb.toString();
    }

    public static List<String> toList(String str, char separator, boolean keepEmptyValues) {
        return new StrListParser(separator, keepEmptyValues).parse(str);
    }


    private static void appendValue(StringBuilder sb, String value, char separator) {
        // Null and empty values are written as a pair of quotes, which the parser turns back into
        // an empty value even when keepEmptyValues is false.
        if (Str.emptyOrNull(value))
            sb.append("\"\"");
        else
            escapeSpecialChars(sb, value, separator);
    }


    private static void escapeSpecialChars(StringBuilder sb, String value, char separator) {
        for (int i=0; i<value.length(); i++) {
            char c = value.charAt(i);
            // Backslash, quote and separator each get a backslash prefix, so with ',' the value
            // a,b is written as a\,b.
            if (c=='\\' || c=='"' || c==separator) sb.append('\\');
            sb.append(c);
        }
    }

}
