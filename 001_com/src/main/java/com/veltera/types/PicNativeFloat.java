/*
 * Holds a native single-precision float field: the set methods change only the cached value in
 * theValue and then call memory.setUnsync(this). updateMemory writes that value into the byte
 * array as float bits through internalSet, and updateCache reads the bits back into a CobolNum.
 */
package com.veltera.types;

public final class PicNativeFloat extends PicNativeBinary {

	private static final long serialVersionUID = 123L;

	public PicNativeFloat(byte[] mem, int offs, int phisicLen, 
			   int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, phisicLen, true, -1, FLOAT, dimSize, dim, name, pComma);
	}

	public PicNativeFloat(CobolVar par, int offs, int phisicLen, 
			   int[] dimSize, int[] dim, String name, boolean pComma) {
		super(par, offs, phisicLen, true, -1, FLOAT, dimSize, dim, name, pComma);
	}
	
	int getAlphaBuffSize() {
		return 48;
	}
	

	void updateMemory(byte[] mem, CobolNum cn) {
		internalSet(mem, FloatingPointConverter.floatToIntBits(cn.floatValue()));
	}

	void updateMemory(byte[] mem) {
		internalSet(mem, FloatingPointConverter.floatToIntBits(num().floatValue()));
	}
	void updateCache(byte[] mem, CobolNum cn) {
		// The cast keeps the low 32 bits of the long, which intBitsToFloat then reads as a float.
		cn.set(FloatingPointConverter.intBitsToFloat((int)getLongFromMem(mem)));
	}
	
	public boolean set (long unscaled, int scale, boolean rounded, boolean checkOverflow) {
		// A final field is never changed and returns true.
		if (isFinal)
			return true;
		theValue.set(unscaled, scale);
		memory.setUnsync(this);
		return false;
	}
	
	public boolean set(CobolNum d, boolean rounded, boolean checkOverflow) {
		if (isFinal)
			return true;
		if (checkOverflow)
		{
			// Only the INFINITY instance itself is matched, by reference.
			if (d == CobolNum.INFINITY)
			return true;
		}
		theValue.set(d, rounded, lenInBytes);
		memory.setUnsync(this);
		return false;
	}

}
