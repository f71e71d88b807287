/*
 * Splits a string on a separator character while honouring double quotes and backslash escapes.
 * Each character goes to a handler that updates the shared state fields. Those fields are reset at
 * the start of every parse, so one instance can serve calls made one after another. Each call
 * returns a new list.
 */
package com.talnevik.toolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Optionally wrap by quotes and separate by commas or other separator like space.
 */
class StrListParser {

    private final char separatorChar;
    private final boolean keepEmptyValues;

    private List<String> args;
    private boolean insideQuotes;
    private boolean escaped;
	private StringBuilder buffer;
	private boolean forceFlush;

    public StrListParser(char separatorChar, boolean keepEmptyValues) {
        this.separatorChar = separatorChar;
        this.keepEmptyValues = keepEmptyValues;
    }

    private void reset() {
        args = new ArrayList<String>();
        insideQuotes = false;
        escaped = false;
        forceFlush = false;
        buffer = new StringBuilder();
    }

	public List<String> parse(String str) {
		reset();

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c=='"')
				onQuote(str, i);
			else if (c=='\\')
                onBackSlash(str, i);
            else if (c==separatorChar)
                onSeparator(str, i);
            else
                onOtherChar(str, i);
		}

        // Emits the last value. An unclosed quote or a trailing lone backslash raises no error.
        if (buffer.length() > 0 || forceFlush)
            flush();
		return args;
	}

	private void onQuote(String str, int i) {
        if (escaped)
            buffer.append(str.charAt(i));
        else {
            // A quote that closes an empty quoted run, as in "", forces an empty value out at the
            // next separator or at the end.
            if (insideQuotes && buffer.length()==0) {
                forceFlush = true;
                insideQuotes = false;
            } else
                insideQuotes = !insideQuotes;
        }
        escaped = false;
	}

    private void flush() {
        args.add(buffer.toString());
        buffer.setLength(0);
        // With keepEmptyValues, an empty buffer is still flushed at the next separator, so a,,b
        // gives a, an empty value and b. Without it the empty value is skipped.
        forceFlush = keepEmptyValues;
    }

	private void onOtherChar(String str, int i) {
        // Inside quotes, a backslash before an ordinary character is kept, so \n stays two
        // characters. Outside quotes the backslash is dropped.
        if (escaped && insideQuotes)
            buffer.append('\\');
        buffer.append(str.charAt(i));
        escaped = false;
    }

    private void onSeparator(String str, int i) {
        if (insideQuotes || escaped)
            onOtherChar(str, i);
        else if (buffer.length() > 0 || forceFlush) {
            flush();
            escaped = false;
        }
    }

    private void onBackSlash(String str, int i) {
        if (escaped) {
            buffer.append(str.charAt(i));
            escaped = false;
        } else
            escaped = true;
    }

}
