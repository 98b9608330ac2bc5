package com.veltera.types;

import com.veltera.rts.Factory;

/**
 * Converts national characters to and from their two bytes, in the byte order the runtime uses:
 * big-endian, or little-endian when Factory.UTF16LE is set.
 */
class UTFEndian {

	private static final UTFEndian BIG_ENDIAN = new UTFEndian(false);
	private static final UTFEndian LITTLE_ENDIAN = new UTFEndian(true);

	private final boolean littleEndian;

	private UTFEndian(boolean littleEndian) {
		this.littleEndian = littleEndian;
	}

	/**
	 * The converter for the byte order in use.
	 */
	static UTFEndian noo() {
		// Read on each call, so the byte order follows Factory.UTF16LE at the time of the
		// conversion.
		return Factory.UTF16LE ? LITTLE_ENDIAN : BIG_ENDIAN;
	}

	/**
	 * Writes the characters of c into b from offset, two bytes each, for at most len bytes (so
	 * len / 2 characters); returns b.
	 */
	byte[] charToByte(char[] c, byte[] b, int offset, int len) {
		// Stops at the shorter of c and len / 2: len 5 writes 2 characters and leaves the odd byte
		// untouched.
		int n = Math.min(c.length, len / 2);
		for (int i = 0, j = offset; i < n; i++, j += 2) {
			byte hi = (byte) (c[i] >> 8);
			byte lo = (byte) c[i];
			if (littleEndian) {
				b[j] = lo;
				b[j + 1] = hi;
			} else {
				b[j] = hi;
				b[j + 1] = lo;
			}
		}
		return b;
	}

	/**
	 * The characters of len bytes of b from offset (an odd last byte is ignored).
	 */
	char[] byteToChar(byte[] b, int offset, int len) {
		char[] Return = new char[len / 2];
		for (int i = 0, j = offset; i < Return.length; i++, j += 2) {
			// Masking keeps sign extension out of the high byte.
			int first = b[j] & 0xFF;
			int second = b[j + 1] & 0xFF;
			Return[i] = littleEndian ? (char) ((second << 8) | first) : (char) ((first << 8) | second);
		}
		return Return;
	}

	/**
	 * Turns characters written big-endian into the byte order in use, in place.
	 */
	void swapByteArray(byte[] b) {
		swapByteArray(b, 0, b.length);
	}

	/**
	 * The same for the bytes of b from from to to (exclusive).
	 */
	void swapByteArray(byte[] b, int from, int to) {
		if (!littleEndian)
			return;
		// j + 1 < to leaves a lone last byte in place.
		for (int j = from; j + 1 < to; j += 2) {
			byte t = b[j];
			b[j] = b[j + 1];
			b[j + 1] = t;
		}
	}
}
