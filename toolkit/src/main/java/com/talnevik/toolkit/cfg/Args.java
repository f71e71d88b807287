package com.talnevik.toolkit.cfg;

import com.talnevik.toolkit.StrList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Args {
	private static final char KEY_PREFIX = '-';
	private static final char SEPARATOR = ' ';

	/**
	 * Reads "-key value" pairs from args[start..end). When exact, the count must be even and every
	 * key must start with '-'. Otherwise parsing stops quietly at the first token that is not a
	 * key, or at a last key with no value.
	 */
	public static Map<String, String> toMap(String[] args, int start, int end, boolean exact) {
		if (exact && (end - start) % 2 != 0) {
			throw new IllegalArgumentException("Wrong number of arguments.");
		}
		Map<String, String> params = new HashMap<>(end * 2);
		for (int i = start; i + 1 < end; i += 2) {
			if (args[i] == null || args[i].length() == 0 || args[i].charAt(0) != KEY_PREFIX) {
				if (exact) {
					throw new IllegalArgumentException("Not a valid argument: " + args[i]);
				} else {
					return params;
				}
			}
			// The '-' is dropped, so "-port" "80" gives port=80. A repeated key keeps its last
			// value.
			params.put(args[i].substring(1), args[i + 1]);
		}
		return params;
	}

	/**
	 * Splits the line on spaces and parses it strictly.
	 */
	public static Map<String, String> toMap(String argLine) {
		List<String> list = StrList.toList(argLine, SEPARATOR, false);
		String[] args = list.toArray(new String[list.size()]);
		return toMap(args, 0, args.length, true);
	}

	public static String[] toArgs(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		sb.append(KEY_PREFIX);

		String[] args = new String[params.size() * 2];
		int index = 0;
		for (Map.Entry<String, String> me : params.entrySet()) {
			// Keeps only the leading '-' left from the previous key.
			sb.setLength(1);
			sb.append(me.getKey());
			args[index++] = sb.toString();
			args[index++] = me.getValue();
		}
		return args;
	}

	public static String toString(Map<String, String> params) {
		String[] args = toArgs(params);
		return StrList.toString(Arrays.asList(args), SEPARATOR);
	}
}
