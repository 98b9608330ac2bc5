package com.veltera.io;

import java.io.File;
import java.util.ArrayList;

/**
 * Splits a list of directories, such as a file prefix setting, into its entries. Entries are
 * separated by the path separator of the platform (':' or ';') or by blanks; an entry in double
 * quotes is kept whole (it may hold blanks), and a drive letter ("C:\dir") is not split on ':'.
 * Empty entries are dropped.
 */
public class PathTokenizer {
	private final ArrayList tokens = new ArrayList();
	private int next = 0;

	public PathTokenizer(String list) {
		final char sep = File.pathSeparatorChar;
		StringBuffer tk = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			// The quote only toggles and is not kept: "a b" stays one entry, a b. With an
			// unmatched quote the rest of the list is one entry.
			if (c == '\"') {
				quoted = !quoted;
			} else if (!quoted && (c == sep || c == ' ' || c == '\t')
					&& !(c == ':' && isDrive(tk, list, i))) {
				add(tk);
			} else {
				tk.append(c);
			}
		}
		add(tk);
	}

	/**
	 * True when the ':' at i ends a one-letter drive name ("C:\", "C:/").
	 */
	private static boolean isDrive(StringBuffer tk, String list, int i) {
		// Only a single letter collected so far, followed by a slash or backslash, counts as a
		// drive.
		return tk.length() == 1 && Character.isLetter(tk.charAt(0))
			&& i + 1 < list.length()
			&& (list.charAt(i + 1) == '\\' || list.charAt(i + 1) == '/');
	}

	private void add(StringBuffer tk) {
		if (tk.length() > 0) {
			tokens.add(tk.toString());
			tk.setLength(0);
		}
	}

	/**
	 * The number of entries not yet returned.
	 */
	public int countTokens() {
		return tokens.size() - next;
	}

	public String nextToken() {
		if (next >= tokens.size()) {
			throw new java.util.NoSuchElementException();
		}
		return (String)tokens.get(next++);
	}
}
