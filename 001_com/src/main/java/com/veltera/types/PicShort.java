package com.veltera.types;

/**
 * A binary item of a Java short: 2 bytes, big-endian, holding the whole range of those bytes.
 */
public class PicShort extends PicBinary {
	private static final long serialVersionUID = 123L;

	public PicShort(byte[] mem, int offs, boolean signed, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		// Two bytes, five integer digits (32767 has five) and no decimals; lenInBytes then gives
		// the whole two-byte range.
		super(mem, offs, 2, signed, 5, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}

	public PicShort(CobolVar parent, int offs, boolean signed, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		super(parent, offs, 2, signed, 5, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}
}
