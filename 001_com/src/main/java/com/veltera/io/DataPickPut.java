package com.veltera.io;

/**
 * The CODE-SET of a file: the records are translated byte by byte when they are written
 * (toCodeSet) and when they are read (fromCodeSet). Without a code set both return the record
 * unchanged.
 */
public class DataPickPut {
	private static final DataPickPut identity = new DataPickPut(null, null);

	/** native byte -> file byte, and back; null for no translation */
	private final byte[] toTable;
	private final byte[] fromTable;

	private DataPickPut(byte[] toTable, byte[] fromTable) {
		this.toTable = toTable;
		this.fromTable = fromTable;
	}

	/**
	 * No translation.
	 */
	public static DataPickPut get() {
		return identity;
	}

	/**
	 * The translation of a CODE-SET: codeSet[i] is the byte written in the file for the native
	 * byte i. Bytes past the end of codeSet are not translated; when two native bytes give the
	 * same file byte, the file byte is read back as the first of them.
	 *
	 * @param codeSet the table, up to 256 bytes; null for no translation
	 * @param maxRecordLen the record size of the file
	 */
	public static DataPickPut get(byte[] codeSet, int maxRecordLen) {
		if (codeSet == null) {
			return identity;
		}
		byte[] to = new byte[256], from = new byte[256];
		boolean[] set = new boolean[256];
		for (int i = 0; i < 256; i++) {
			// Native bytes past the table map to themselves, e.g. a 128-byte table leaves bytes
			// 128 to 255 unchanged.
			to[i] = i < codeSet.length ? codeSet[i] : (byte)i;
		}
		for (int i = 0; i < 256; i++) {
			int f = to[i] & 0xff;
			// The first native byte wins: when to[65] and to[97] are the same byte, that byte
			// reads back as 65.
			if (!set[f]) {
				from[f] = (byte)i;
				set[f] = true;
			}
		}
		for (int i = 0; i < 256; i++) {
			// File bytes that no native byte maps to read back as themselves.
			if (!set[i]) {
				from[i] = (byte)i;
			}
		}
		return new DataPickPut(to, from);
	}

	private static byte[] translate(byte[] table, byte[] b) {
		// With no table, the same array is returned, not a copy.
		if (table == null || b == null) {
			return b;
		}
		// A new array, so the caller's record is left unchanged.
		byte[] Return = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			Return[i] = table[b[i] & 0xff];
		}
		return Return;
	}

	/**
	 * The record as written in the file.
	 */
	public byte[] toCodeSet(byte[] b) {
		return translate(toTable, b);
	}

	/**
	 * The record read from the file, in native bytes.
	 */
	public byte[] fromCodeSet(byte[] b) {
		return translate(fromTable, b);
	}
}
