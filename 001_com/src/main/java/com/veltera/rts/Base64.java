package com.veltera.rts;

/**
 * Base64 for binary XML content and HTTP Basic credentials; java.util.Base64 does the work.
 */
public class Base64 {

	/**
	 * Decodes base64 text. Line breaks and other characters outside the alphabet, as found in
	 * wrapped XML content, are skipped.
	 */
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	/**
	 * Encodes all of data, on one line.
	 */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Encodes len bytes of data from offset off, on one line.
	 */
	public static byte[] encode(byte[] data, int off, int len) {
		// The encoder takes a whole array, so the range is copied out first. A range outside data,
		// or a negative len, throws here.
		byte[] part = new byte[len];
		System.arraycopy(data, off, part, 0, len);
		return encode(part);
	}
}
