package com.veltera.types;

public class PicNativeDouble extends PicNativeBinary {

	private static final long serialVersionUID = 123L;
	
	
	/**
	 * Constructor 
	 * @param mem  the byte array that which form the field.
	 * @param offs  the initial offset to be used in mem
	 * @param phisicLen  the phisic length
	 * @param dimSize a size of the dimensions array
	 * @param dim the dimensions array
	 * @param name the field name
	 * @param pComma true if decimal point is comma
	 */
    public PicNativeDouble(byte[] mem, int offs, int phisicLen, 
    					   int[] dimSize, int[] dim, String name, boolean pComma) {
    	// Fixed arguments select the double kind, -7, which shares binary storage with
    	// PicNativeFloat (kind -3).
    	super(mem, offs, phisicLen, true, -1, DOUBLE, dimSize, dim, name, pComma);
	}
	
	/**
	 * Constructor 
	 * @param par  the parent variable
	 * @param offs  the initial offset to be used in the parent memory
	 * @param phisicLen  the phisic length
	 * @param dimSize a size of the dimensions array
	 * @param dim the dimensions array
	 * @param name the field name
	 * @param pComma true if decimal point is comma
	 */
    public PicNativeDouble(CobolVar par, int offs, int phisicLen, 
    					   int[] dimSize, int[] dim, String name, boolean pComma) {
    	super(par, offs, phisicLen, true, -1, DOUBLE, dimSize, dim, name, pComma);
	}


	int getAlphaBuffSize() {
		return 48;
	}
	
	
	void updateMemory(byte[] mem, CobolNum cn) {
		 // The value is stored as the raw bit pattern of its double, not as a decimal.
		 internalSet(mem, FloatingPointConverter.doubleToLongBits(cn.doubleValue()));
	}
	
	void updateMemory(byte[] mem) {
		internalSet(mem, FloatingPointConverter.doubleToLongBits(num().doubleValue()));
	}
	void updateCache(byte[] mem, CobolNum cn) {
		cn.set(FloatingPointConverter.longBitsToDouble(getLongFromMem(mem)));
	}
	
	/**
	 * When final, the method returns true and leaves the value unchanged. Otherwise only the
	 * cached number is updated, and the memory is marked out of sync so it is rewritten from the
	 * cache later.
	 */
	public boolean set (long unscaled, int scale, boolean rounded, boolean checkOverflow) {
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
			// With overflow checking on, an infinite value is rejected by returning true, and the
			// field keeps its previous value.
			if (d == CobolNum.INFINITY)
				return true;
		} 
		theValue.set(d, rounded, lenInBytes);
		memory.setUnsync(this);
		return false;
	}

}
