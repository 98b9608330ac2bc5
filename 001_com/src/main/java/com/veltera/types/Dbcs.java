package com.veltera.types;

import java.io.UnsupportedEncodingException;

/**
 * The double-byte characters DBCS items (PIC G) write for the figurative constants and the edit
 * insertions, as two bytes each. They are taken from CobolVar.encoding when it is a double-byte
 * encoding (full-width space in two bytes); otherwise from Shift_JIS.
 */
class Dbcs {

	/** The encoding the pairs are in. */
	static final String encoding = dbcsEncoding();

	/** SPACE: the full-width (ideographic) space. */
	static final byte[] fillBA = pair('\u3000');
	/** ZERO: the full-width digit zero. */
	static final byte[] zeroBA = pair('\uFF10');
	/** QUOTE: the full-width closing quotation mark. */
	static final byte[] quoteBA = pair('\u201D');
	/** The full-width solidus, for the '/' insertion. */
	static final byte[] slashBA = pair('\uFF0F');
	/** LOW-VALUE. */
	static final byte[] lwBA = {0, 0};
	/** HIGH-VALUE. */
	static final byte[] hwBA = {(byte) 0xFF, (byte) 0xFF};

	/**
	 * The double-byte form of each single-byte code of CobolVar.encoding: the full-width form of
	 * a printable ASCII character (space gives fillBA); a code without one is doubled (so 0x00
	 * gives LOW-VALUE and 0xFF HIGH-VALUE).
	 */
	static final byte[][] dbcs = new byte[256][];

	static {
		// Every single-byte code gets an entry, so a lookup by (b & 0xFF) always finds a pair.
		for (int b = 0; b < 256; b++) {
			String s;
			try {
				s = new String(new byte[] {(byte) b}, CobolVar.encoding);
			} catch (UnsupportedEncodingException e) {
				s = "";
			}
			// A byte that does not decode to exactly one char (such as a lead byte, or an
			// unsupported encoding) gives 0, which takes the doubled form below.
			char c = (s.length() == 1) ? s.charAt(0) : 0;
			// Printable ASCII 0x21 to 0x7E maps by offset onto the full-width block: 'A' (0x41)
			// gives U+FF21.
			if (c == ' ')
				dbcs[b] = fillBA;
			else if (c > ' ' && c < 0x7F)
				dbcs[b] = pair((char) (c - 0x21 + 0xFF01));
			else
				dbcs[b] = new byte[] {(byte) b, (byte) b};
		}
	}

	private static String dbcsEncoding() {
		try {
			// A double-byte encoding is recognized by the ideographic space taking exactly two
			// bytes.
			if ("\u3000".getBytes(CobolVar.encoding).length == 2)
				return CobolVar.encoding;
		} catch (UnsupportedEncodingException e) {
			// not a known encoding: fall back
		}
		return "Shift_JIS";
	}

	private static byte[] pair(char c) {
		try {
			byte[] b = String.valueOf(c).getBytes(encoding);
			if (b.length == 2)
				return b;
		} catch (UnsupportedEncodingException e) {
			// fall through
		}
		// Without a two-byte encoding, the char's own code is used, high byte first: U+3000 gives
		// 0x30 0x00.
		return new byte[] {(byte) (c >> 8), (byte) c};
	}
}
