/*
 * Display numeric item whose picture has P scaling positions. The bytes hold intLen and decLen
 * digits, while theValue holds the logical value with myIntLen and myDecLen digits. updateMemory
 * shifts by -piLen and rescales to decLen before writing, and updateCache reverses this after
 * reading, so the two must stay matched. Both set methods drop digits the P positions cannot hold,
 * round if asked, check overflow against myIntLen, store into theValue and truncate on unchecked
 * overflow.
 */
package com.veltera.types;

public class PicDisplayWP extends PicDisplay {
	private static final long serialVersionUID = 123L;
	/**
	 * Positive counts P positions to the right of the stored integer digits, negative counts them
	 * to the left of the stored decimals, and zero means no scaling.
	 */
	private final short piLen;
    private final short myIntLen;
    private final short myDecLen;
    
    public PicDisplayWP(byte[] mem, int offs,
                        int intDigits, int decDigits, boolean signed, 
                        int[] dimSize, 
                        int[] dim, String name, int opt, 
                        boolean sSeparated, boolean sLeading,boolean pComma, 
                        int pl) {
        super(mem, offs, intDigits, decDigits, signed, 
              dimSize, dim, name, opt, sSeparated, sLeading, pComma);
        piLen = (short)pl;
        // Example: intLen 3 and pl 2 give 5 integer digits and no decimals, whatever decLen was.
        // decLen 1 and pl -2 give no integer digits and 3 decimals.
        if (piLen > 0) {
        	myIntLen = (short)(intLen + piLen);
        	myDecLen = 0;
        } else if (piLen < 0) {
        	myIntLen = 0;
        	myDecLen = (short)(decLen - piLen);
        } else {
        	myIntLen = intLen;
        	myDecLen = decLen;
        }
        theValue = CobolNum.get(myIntLen, myDecLen);
    }
    public PicDisplayWP(CobolVar parent, int offs,
                        int intDigits, int decDigits, boolean signed, 
                        int[] dimSize, 
                        int[] dim, String name, int opt, 
                        boolean sSeparated, boolean sLeading, boolean pComma,
                        int pl) {
        super(parent, offs, intDigits, decDigits, signed, 
              dimSize, dim, name, opt, sSeparated, sLeading, pComma);
        // Same derivation of the logical lengths as the first constructor.
        piLen = (short)pl;
        if (piLen > 0) {
        	myIntLen = (short)(intLen + piLen);
        	myDecLen = 0;
        } else if (piLen < 0) {
        	myIntLen = 0;
        	myDecLen = (short)(decLen - piLen);
        } else {
        	myIntLen = intLen;
        	myDecLen = decLen;
        }
        theValue = CobolNum.get(myIntLen, myDecLen);
    }
    /**
     * Returns true, storing nothing, when the item is final or when an overflow is found with
     * checkOverflow set.
     */
    @Override
    public boolean set(long unscaled, int scale, boolean rounded, 
                       boolean checkOverflow) {
    	if (isFinal) return true;
    	if (piLen != 0) {
			// Dividing and then multiplying by the same factor drops the remainder, so the low
			// part of unscaled that the P positions (and the decimals) cannot hold becomes zero.
			// P positions on the left keep only the digits below them.
			if (piLen > 0) {
				unscaled /= CobolNum.fact[piLen + scale];
				unscaled *= CobolNum.fact[piLen + scale];
			} else if (scale + piLen > 0) {
				unscaled %= CobolNum.fact[scale + piLen];
			}    		
    	}
   		// Rounding applies only when the input has more decimals than myDecLen. For example, scale
   		// 4 against myDecLen 2 gives two digits to round away.
   		int scaleDiff = scale - myDecLen;
   		if (rounded && scaleDiff > 0) {
   			unscaled = CobolNum.roundUpIfNeeded(unscaled,scaleDiff);
   		}

   		boolean overflow;
    	// Without checkOverflow, the value is stored anyway and then cut down below: by bytes
    	// through len when lenInBytes is set, otherwise to myIntLen and myDecLen digits.
    	if ((overflow = CobolNum.isLongOverflow(unscaled, scale, myIntLen)) 
    			&& checkOverflow)
    		return true;
        // An unsigned item stores the magnitude of a negative input.
        if (!signed && unscaled < 0)
            unscaled = -unscaled;
    	
       	theValue.set(unscaled, scale);
      	if (myDecLen != scale)
       		theValue.setScale(myDecLen, false, lenInBytes);
        if (overflow) {
    		if (lenInBytes) {
    			if (signed) {
    				theValue.setSizeByteSigned(len);
    			} else {
    				theValue.setSizeByteUnsigned(len);
    			}
    		} else {
    			theValue.setSizeDigit(myIntLen, myDecLen);
    		}
    	}

    	memory.setUnsync(this);
        return false;
    }

    /**
     * Rounding works on CobolNum.noo(d) rather than d. It rounds at piLen when P positions are on
     * the right, and at myDecLen when d has more decimals.
     */
    @Override
    public boolean set(CobolNum d, boolean rounded, boolean checkOverflow) {
    	if (isFinal) return true;
    	if (rounded) {
    		d = CobolNum.noo(d);
    		if (piLen > 0) {
    			d.roundUpIfNeeded(piLen);
    		}
    		if (myDecLen < d.scale()) {
    			d.setScale(myDecLen, rounded, lenInBytes);
    		}
    	}
        boolean overflow;
    	if ((overflow = d.isOverflow(theValue, myIntLen)) && checkOverflow)
    		return true;
        theValue.set(d, rounded, lenInBytes);
        // Shifting out and back by piLen drops the digits under P positions on the right.
        theValue.shift(-piLen);
        theValue.shift(piLen);
    	if (!signed  &&  theValue.signum() < 0)
            theValue.negateMe();
    	if (myDecLen != d.scale())
    		theValue.setScale(myDecLen, rounded, lenInBytes);
    	// P positions on the left keep only the digits below them.
    	if (piLen < 0)
    		theValue.setSizeDigit(piLen, myDecLen);
    	if (overflow) {
    		if (lenInBytes) {
    			if (signed) {
    				theValue.setSizeByteSigned(len);
    			} else {
    				theValue.setSizeByteUnsigned(len);
    			}
    		} else {
    			theValue.setSizeDigit(myIntLen, myDecLen);
    		}
    	}

        memory.setUnsync(this);
    	return false;
    }

    /**
     * Turns the logical value into the stored one by shifting out the P positions and setting the
     * scale to decLen. It works on CobolNum.noo(cn) rather than the cached value.
     */
    @Override
    void updateMemory(byte[] mem, CobolNum cn) {
    	cn = CobolNum.noo(cn);
        cn.shift(-piLen);
    	cn.setScale(decLen);
        super.updateMemory(mem, cn);
    }
    @Override
    void updateMemory(byte[] mem) {
        updateMemory(mem, num());
    }
    /**
     * Inverse of updateMemory: after the superclass reads the stored digits, the scale goes to
     * myDecLen and the value is shifted back by piLen.
     */
    @Override
    void updateCache(byte[] mem, CobolNum cn) {
        super.updateCache(mem, cn);
        cn.setScale(myDecLen);
        cn.shift(piLen);
    }

    /**
     * Decodes the raw field bytes with the platform default charset, so the text shows the stored
     * digits and not the scaled value.
     */
    @Override
	public String toString() {
    	return new String(getMemory(), getOffset(), getLen());
    }
	/**
	 * Reports the logical integer length, which includes P positions on the right.
	 */
	@Override
	public int intLength() {
		return myIntLen;
	}

	/**
	 * Reports the logical decimal count, which includes P positions on the left.
	 */
	@Override
	public int scale() {
		return myDecLen;
	}
}
