package com.veltera.types;

import com.veltera.math.BigCobolDec;

/**
 * A binary (COMP, BINARY) numeric item: the unscaled value in two's complement, big-endian, in
 * len bytes; unsigned items hold the magnitude. The value is cut to the digits of the picture,
 * like a display item of the same picture.
 */
public class PicBinary extends NumericVar {
	private static final long serialVersionUID = 123L;

	public PicBinary(byte[] mem, int offs, int len, boolean signed, int intLen, int decLen,
			int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, intLen, decLen, signed, len, dimSize, dim, name, pComma);
	}

	public PicBinary(CobolVar parent, int offs, int len, boolean signed, int intLen, int decLen,
			int[] dimSize, int[] dim, String name, boolean pComma) {
		super(parent, offs, intLen, decLen, signed, len, dimSize, dim, name, pComma);
	}

	/**
	 * A read-only literal of value lit * 10^-nDec, with nInt integer digits, in nBytes bytes of
	 * its own.
	 */
	public PicBinary(long lit, int nBytes, boolean signed, int nInt, int nDec, boolean pComma) {
		super(new byte[nBytes], 0, nInt, nDec, signed, nBytes, null, null, "$literal$", pComma);
		// The value goes straight into the cache and is marked unwritten, so the bytes are filled
		// on the first read.
		theValue.set(lit, nDec);
		memory.setUnsync(this);
		// This comes last; from here on, set() leaves the literal unchanged.
		isFinal = true;
	}

	/**
	 * The unscaled value.
	 */
	public long getLong() {
		return num().getUnscaledLong();
	}

	void updateMemory(byte[] mem, CobolNum cn) {
		cn.toBinaryByteArray(mem, curOffset, len);
	}

	void updateCache(byte[] mem, CobolNum cn) {
		// Values that may not fit a long are read as a big decimal: more than 8 bytes, or 8
		// unsigned bytes with the top bit set.
		if (len > 8 || (len == 8 && !signed && mem[curOffset] < 0))
			cn.set(new BigCobolDec(mem, curOffset, len, signed, decLen));
		else
			cn.set(getLongFromMem(mem), decLen);
	}

	/**
	 * The len bytes of the item (at most 8) read big-endian, sign-extended when signed.
	 */
	long getLongFromMem(byte[] mem) {
		// Starting at -1 for a negative signed value fills the higher bits with ones: 2 bytes FF
		// FE give -2.
		long v = signed && mem[curOffset] < 0 ? -1L : 0L;
		for (int i = curOffset; i < end; i++)
			v = (v << 8) | (mem[i] & 0xFF);
		return v;
	}
}
