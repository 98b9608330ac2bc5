package com.veltera.types;

import com.veltera.rts.Factory;
import com.veltera.rts.IPicNumEdit;

/**
 * Numeric edited variable stored as two-byte characters (PIC N).<br>
 * This variable has the format equivalent of the {@link PicNumEdit} extended to
 * support the UNICODE encoding.
 */
public final class PicNumEditN extends PicNumEdit implements EncBytes,
		IPicNumEdit {

	public PicNumEditN(byte[] mem, int offs, int phisicLen, 
			int[] dimSize, int[] dim, String name, 
			String pic, boolean pComma, boolean blWhenZero, 
			char currChar) {
		super(mem, offs, phisicLen, dimSize, dim, name, pic, pComma, blWhenZero, currChar);
	}

	public PicNumEditN(CobolVar parent, int offs, int phisicLen, 
			int[] dimSize, int[] dim, String name, String pic, 
			boolean pComma, boolean blWhenZero, char currChar) {
		super(parent, offs, phisicLen, dimSize, dim, name, pic, pComma, blWhenZero, currChar);
	}

	public PicNumEditN(byte[] mem, int offs, int phisicLen, int[] dimSize,
			int[] dim, String name, String pic, boolean pComma) {
		super(mem, offs, phisicLen, dimSize, dim, name, pic, pComma);
	}

	public PicNumEditN(CobolVar parent, int offs, int phisicLen, int[] dimSize,
			int[] dim, String name, String pic, boolean pComma) {
		super(parent, offs, phisicLen, dimSize, dim, name, pic, pComma);
	}

	
	void updateMemory(byte[] mem, CobolNum value) {
		if (value.signum() == 0) {
			if (blankWhenZero) {
				int end = curOffset + length();
				for (int i = curOffset; i < end; i++) {
					// Each character takes two bytes, the zero high byte and the low byte in the
					// byte order in use, so the index advances twice per iteration.
					mem[i++] = Factory.UTF16LE ? C_SPACE : 0;
					mem[i] = Factory.UTF16LE ? 0 : C_SPACE;
				}
				return;
			} else if (format.isStarWhenZero()) {
				int end = curOffset + length();
				int i = curOffset;
				// j walks the picture one character at a time while i walks memory two bytes at a
				// time.
				int j = 0;
				while (i < end) {
					byte c = format.getByte(j);
					if (c == '\0') {
						c = C_STAR;
					}
					mem[i++] = Factory.UTF16LE ? c : 0;
					mem[i] = Factory.UTF16LE ? 0 : c;
					i++;j++;
				}
				return;
			}
		}
		super.updateMemory(mem, value);
	}

	/**
	 * Initialize the memory with the format specified. This method is used when
	 * the incoming value is into a normal byte array
	 */
	protected void internalSet(byte[] src, int srcOffs, int srcEnd,
			boolean isString, byte[] mem) {
		// The base class formats single-byte text into the first getLength() bytes. Each of them
		// is then widened in place, from the end backwards so that no unread source byte is
		// overwritten. The currency byte is replaced by the full two-byte currency character.
		super.internalSet(src, srcOffs, srcEnd, isString, mem);
		// Expand each single-byte char into a two-byte char, working
		// backwards from the end of the area
		if (Factory.UTF16LE) {
			int i = curOffset + getLength() - 1;
			int j = curOffset + getLen() - 1;
			while (i >= curOffset && j >= curOffset) {
				if (mem[i] == format.currencyByte) {
					mem[j--] = (byte) ((format.currencyChar & 0xFF00) >> 8);
					mem[j] = (byte) (format.currencyChar & 0x00FF);
				} else {
					mem[j--] = 0;
					mem[j] = mem[i];
				}
				i--;j--;
			}
		} else {
			int i = curOffset + getLength() - 1;
			int j = curOffset + getLen() - 1;
			while (i >= curOffset && j >= curOffset) {
				if (mem[i] == format.currencyByte) {
					mem[j--] = (byte) (format.currencyChar & 0x00FF);
					mem[j] = (byte) ((format.currencyChar & 0xFF00) >> 8);
				} else {
					mem[j--] = mem[i];
					mem[j] = 0;
				}
				i--;j--;
			}
		}
	}

	/**
	 * Got the memory value, update the cache copy and the CobolNum
	 * @param mem the memory
	 * @param cn the CobolNum
	 */
	void updateCache(byte[] mem, CobolNum cn) {
		if (checkNC != 0) {
			checkNumericContent();
		}
		String str = new String(PicN.byteToChar(mem, getOffset(), getLen()));
		cn.set(CobolNum.get(str, format.getDecLen()),false,false);
	}

	public String toString() {
		return new String(PicN.byteToChar(
				getMemory(), getOffset(), getLen()));
	}
	
	/**
	 * @exclude
	 */
	public CobolVar moveTo(PicX dest) {
		dest.set(toString());
		return this;
	}
	
	public int getLength() {
		// The logical character count is half the byte length, which is the width the base class
		// formats into.
		return getLen() / 2;
	}
	
	public void valueToTable(CobolVar cv, int[] idxs, int[] nDim,int dim) {
		// Table values are moved through a PIC N view of the same memory, so they keep the
		// two-byte layout.
		PicN value = new PicN(getMemory(), getOffset(), getMaxLength(),
				dimensionsSize, dimensions, null, isDecPointComma, isJustified);
		cv.moveToTable(value, idxs, nDim, dim);
	}

}
