package com.veltera.types;

/**
 * A binary item of a Java long: 8 bytes, big-endian, holding the whole range of those bytes.
 */
public class PicLong extends PicBinary {
	private static final long serialVersionUID = 123L;

	public PicLong(byte[] mem, int offs, boolean signed, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		// With lenInBytes, the 8 bytes decide size errors; an unsigned value with the top bit set
		// is read through BigCobolDec.
		super(mem, offs, 8, signed, 19, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}

	public PicLong(CobolVar parent, int offs, boolean signed, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		super(parent, offs, 8, signed, 19, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}
}
