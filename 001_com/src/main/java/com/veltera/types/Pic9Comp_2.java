package com.veltera.types;

/**
 * An unpacked decimal (COMP-2) item: one digit a byte, as its value 0 to 9; a signed item has one
 * more byte at the end holding the sign (0x0C positive, 0x0D negative).
 */
public class Pic9Comp_2 extends NumericVar {
	private static final long serialVersionUID = 123L;

	public Pic9Comp_2(byte[] mem, int offs, int len, boolean signed, int intLen, int decLen,
			int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, intLen, decLen, signed, len, dimSize, dim, name, pComma);
	}

	public Pic9Comp_2(CobolVar parent, int offs, int len, boolean signed, int intLen,
			int decLen, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(parent, offs, intLen, decLen, signed, len, dimSize, dim, name, pComma);
	}

	private int digitCount() {
		// A signed item gives its last byte to the sign, leaving len - 1 digits.
		return signed ? len - 1 : len;
	}

	void updateMemory(byte[] mem, CobolNum cn) {
		int nd = digitCount();
		byte[] d = new byte[nd];
		cn.toCobolByteArray(d, nd, Pic9Comp_3.DIGIT_VALUES);
		System.arraycopy(d, 0, mem, curOffset, nd);
		// The sign byte is written even for zero, as 0x0C.
		if (signed)
			mem[end - 1] = (byte) (cn.signum() < 0 ? 0x0D : 0x0C);
	}

	void updateCache(byte[] mem, CobolNum cn) {
		if (checkNC != 0)
			checkNumericContent();
		int nd = digitCount();
		// Any sign byte other than 0x0D reads as positive.
		boolean negative = signed && mem[end - 1] == 0x0D;
		// Up to 18 digits fit in a long (18 nines is below Long.MAX_VALUE), so only the last 18
		// bytes are read.
		if (intLen + decLen <= 18) {
			long v = 0;
			for (int i = curOffset + Math.max(0, nd - 18); i < curOffset + nd; i++)
				v = v * 10 + (mem[i] & 0x0F);
			cn.set(negative ? -v : v, decLen);
		} else {
			char[] digits = new char[nd];
			for (int i = 0; i < nd; i++)
				digits[i] = (char) (mem[curOffset + i] & 0x0F);
			cn.set(getBD(digits, 0, negative, decLen));
		}
	}

	/**
	 * Whether every digit byte holds 0 to 9 and the sign byte is a sign.
	 */
	public boolean isNumeric() {
		byte[] mem = getMemory();
		int nd = digitCount();
		for (int i = curOffset; i < curOffset + nd; i++) {
			// Bytes are signed, so 0x80 and above fail the < 0 test.
			if (mem[i] < 0 || mem[i] > 9)
				return false;
		}
		return !signed || mem[end - 1] == 0x0C || mem[end - 1] == 0x0D;
	}
}
