/*
 * Reads and writes a line-based key=value text format without escapes. load reads one line at a
 * time by calling readKey and then readValue, and both share a growing character buffer that drops
 * leading spaces and cuts trailing ones. Lines with no '=', lines whose first non-space character
 * is '!' or '#', and lines with an empty key produce no entry. write prints each pair as key=value
 * on its own line.
 */
package com.talnevik.toolkit.cfg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimpleProperties {
	static private enum ReadResult {
		EOF, EOL, OK
	}

	/**
	 * Collects one token; trailingSpaces counts the spaces at the end so flush can drop them, and
	 * the array doubles when full.
	 */
	private static class Buf {
		char[] buf = new char[1024];
		int length = 0;
		int trailingSpaces = 0;

		void reset() {
			length = 0;
			trailingSpaces = 0;
		}

		void put(char ch) {
			if (length == buf.length) {
				buf = Arrays.copyOf(buf, buf.length * 2);
			}
			buf[length++] = ch;
		}

		public String flush() {
			return new String(buf, 0, length - trailingSpaces);
		}
	}

	/**
	 * Example: the line "  a b = x y  " gives key "a b" and value "x y"; only the first '='
	 * splits, so later ones stay in the value.
	 */
	public static Map<String, String> load(Reader reader) throws IOException {
		Map<String, String> m = new HashMap<>();
		Buf buf = new Buf();
		try (BufferedReader br = new BufferedReader(reader)) {
			ReadResult rr;
			do {
				rr = readKey(br, buf);
				if (rr == ReadResult.OK) {
					String key = buf.flush();
					rr = readValue(br, buf);
					String value = buf.flush();
					// A value cut off by end of input is still stored; a key that repeats replaces
					// the earlier value.
					if (key.length() > 0) {
						m.put(key, value);
					}
				}
			} while (rr != ReadResult.EOF);
		}
		return m;
	}

	/**
	 * Null keys are skipped and null values are written as empty; closing the BufferedWriter also
	 * closes the given writer.
	 */
	public static void write(Writer writer, Map<String, String> map) throws IOException {
		try (BufferedWriter bw = new BufferedWriter(writer)) {
			for (Map.Entry<String, String> me : map.entrySet()) {
				String key = me.getKey();
				String value = me.getValue();
				if (key != null) {
					bw.write(key);
					bw.write('=');
					if (value != null) {
						bw.write(value);
					}
					bw.newLine();
				}
			}
		}
	}

	private static ReadResult readKey(Reader reader, Buf buf) throws IOException {
		buf.reset();
		int ch;
		boolean comment = false;
		while (true) {
			ch = reader.read();
			if (ch == -1) {
				return ReadResult.EOF;
			} else if (ch == '\n' || ch == '\r') {
				return ReadResult.EOL;
			} else if (ch == '=' && !comment) {
				return ReadResult.OK;
			} else {
				// A comment marker counts only before any other character is stored; after that
				// '=' no longer ends the key, so the line runs to EOL and is dropped.
				if (ch == '!' || ch == '#') {
					if (buf.length == 0) {
						comment = true;
					}
				}

				if (Character.isSpaceChar(ch)) {
					if (buf.length > 0) {
						buf.put((char) ch);
						buf.trailingSpaces++;
					}
				} else {
					buf.put((char) ch);
					buf.trailingSpaces = 0;
				}
			}
		}
	}

	/**
	 * Stops only at a line break or end of input, so any further '=' become part of the value.
	 */
	private static ReadResult readValue(Reader reader, Buf buf) throws IOException {
		buf.reset();
		int ch;
		while (true) {
			ch = reader.read();
			if (ch == -1) {
				return ReadResult.EOF;
			} else if (ch == '\n' || ch == '\r') {
				return ReadResult.EOL;
			} else {
				if (Character.isSpaceChar(ch)) {
					if (buf.length > 0) {
						buf.put((char) ch);
						buf.trailingSpaces++;
					}
				} else {
					buf.put((char) ch);
					buf.trailingSpaces = 0;
				}
			}
		}
	}
}
