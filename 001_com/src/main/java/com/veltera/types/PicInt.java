package com.veltera.types;

/**
 * A binary item of a Java int: 4 bytes, big-endian, holding the whole range of those bytes.
 */
public class PicInt extends PicBinary {
	private static final long serialVersionUID = 123L;

	public PicInt(byte[] mem, int offs, boolean signed, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		// With lenInBytes, the 4 bytes decide size errors, not the 10 digits: -2147483648 to
		// 2147483647 when signed.
		super(mem, offs, 4, signed, 10, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}

	public PicInt(CobolVar parent, int offs, boolean signed, int[] dimSize, int[] dim, String name,
			boolean pComma) {
		super(parent, offs, 4, signed, 10, 0, dimSize, dim, name, pComma);
		lenInBytes = true;
	}
}
