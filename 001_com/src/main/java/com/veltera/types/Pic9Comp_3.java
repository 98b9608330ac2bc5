package com.veltera.types;

import com.veltera.math.BigCobolDec;

/**
 * A packed decimal (COMP-3) item: two digits a byte, the last half-byte holding the sign (0xC
 * positive, 0xD negative, 0xF unsigned), so len bytes hold 2 * len - 1 digits.
 */
public class Pic9Comp_3 extends NumericVar {
	private static final long serialVersionUID = 123L;

	/** The digit values themselves, to read a value's digits with toCobolByteArray. */
	static final byte[] DIGIT_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	public Pic9Comp_3(byte[] mem, int offs, int len, boolean signed, int intLen, int decLen,
			int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, intLen, decLen, signed, len, dimSize, dim, name, pComma);
	}

	public Pic9Comp_3(CobolVar parent, int offs, int len, boolean signed, int intLen,
			int decLen, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(parent, offs, intLen, decLen, signed, len, dimSize, dim, name, pComma);
	}

	void updateMemory(byte[] mem, CobolNum cn) {
		// len bytes hold 2 * len - 1 digits and a sign half-byte: 3 bytes give 5 digits.
		int nd = 2 * len - 1;
		byte[] d = new byte[nd];
		cn.toCobolByteArray(d, nd, DIGIT_VALUES);
		int sign = signed ? (cn.signum() < 0 ? 0x0D : 0x0C) : 0x0F;
		// Digit k goes in the high half and k + 1 in the low half. The last low half is the sign:
		// +123 in 2 bytes is 0x12 0x3C.
		for (int i = 0, k = 0; i < len; i++, k += 2)
			mem[curOffset + i] = (byte) ((d[k] << 4) | (k + 1 < nd ? d[k + 1] : sign));
	}

	void updateCache(byte[] mem, CobolNum cn) {
		if (checkNC != 0)
			checkNumericContent();
		int nd = 2 * len - 1;
		// Only 0xD and 0xB read as negative; 0xC, 0xF and the others read as positive.
		boolean negative = isNegativeSign(mem[end - 1] & 0x0F);
		if (intLen + decLen <= 18) {
			long v = 0;
			// At most the last 18 digits are read into the long.
			for (int k = Math.max(0, nd - 18); k < nd; k++)
				v = v * 10 + nibble(mem, k);
			cn.set(negative ? -v : v, decLen);
		} else {
			char[] digits = new char[nd];
			for (int k = 0; k < nd; k++)
				digits[k] = (char) nibble(mem, k);
			cn.set(getBD(digits, 0, negative, decLen));
		}
	}

	private int nibble(byte[] mem, int k) {
		// The byte is sign-extended to int, so the mask must come after the shift.
		int b = mem[curOffset + (k >> 1)];
		return ((k & 1) == 0 ? b >> 4 : b) & 0x0F;
	}

	private static boolean isNegativeSign(int nibble) {
		return nibble == 0x0D || nibble == 0x0B;
	}

	/**
	 * Whether every digit half-byte is a digit and the sign half-byte is a sign.
	 */
	public boolean isNumeric() {
		byte[] mem = getMemory();
		int nd = 2 * len - 1;
		for (int k = 0; k < nd; k++) {
			if (nibble(mem, k) > 9)
				return false;
		}
		// Any sign half-byte 0xA to 0xF is accepted, a wider set than updateMemory writes.
		return (mem[end - 1] & 0x0F) >= 0x0A;
	}
}
