package com.veltera.types;

/**
 * A native binary item (COMP-5 style): like PicBinary, but sized in bytes, so its value uses the
 * whole binary range of len bytes instead of being cut to the digits of the picture. A negative
 * decimal count marks the floating-point layouts of PicNativeFloat (-3) and PicNativeDouble (-7),
 * which store the bits of the value instead.
 */
public class PicNativeBinary extends PicBinary {
	private static final long serialVersionUID = 123L;

	static final int FLOAT = -3;
	static final int DOUBLE = -7;

	public PicNativeBinary(byte[] mem, int offs, int len, boolean signed, int intLen, int decLen,
			int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, len, signed, intLen, decLen, dimSize, dim, name, pComma);
		init(decLen);
	}

	public PicNativeBinary(CobolVar parent, int offs, int len, boolean signed, int intLen,
			int decLen, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(parent, offs, len, signed, intLen, decLen, dimSize, dim, name, pComma);
		init(decLen);
	}

	private void init(int decLen) {
		// Sized in bytes, so the value may use all len bytes instead of only the digits of the
		// picture.
		lenInBytes = true;
		if (decLen == FLOAT)
			theValue = CobolNum.noo(0f);
		else if (decLen == DOUBLE)
			theValue = CobolNum.noo(0d);
	}

	/**
	 * Writes the low len bytes of bits, big-endian.
	 */
	void internalSet(byte[] mem, long bits) {
		// Fills from the last byte back, so the lowest byte of bits lands at end - 1: with len 2
		// and bits 0x1234, the bytes are 0x12 then 0x34.
		for (int i = end - 1; i >= curOffset; i--) {
			mem[i] = (byte) bits;
			bits >>>= 8;
		}
	}
}
