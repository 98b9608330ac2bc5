package com.veltera.types;

import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IPicN;
import com.veltera.rts.VelteraRuntimeException;

/**
 * National string: every character is stored in 2 bytes
 */
public class PicN extends PicX implements IPicN {

	// handling utfEndian characters
	private static final UTFEndian utfHandler = UTFEndian.noo();
	
	private static final char fillCh = ' ';   

	/**
	 * Byte codes for the digits 0-9 followed by '-' and '.', passed to toCobolByteArray so a
	 * numeric value is rendered as character codes rather than digit values.
	 */
	private final static byte[] encoded_digits ={ 0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x2d,0x2e };
	// those two vars are used when we have to fill a memory area for
	// filling components.
	private final static byte[] fillBA = utfHandler.charToByte(new char[]{fillCh}, new byte[2], 0, 2);
	/**
	 * Two-byte pattern of the character '0', used by setAllZero to fill every character position.
	 */
	private final static byte[] zeroBA = utfHandler.charToByte(new char[]{'0'}, new byte[2], 0, 2);
	   
    private static final long serialVersionUID = 123L;

	static byte[] stringToByte(String s, byte[] b)
	{
		// Converts the whole string into the whole buffer; the buffer must hold 2 bytes per
		// character, for example 6 bytes for "abc".
		return stringToByte(s, b, 0, b.length);
	}

	static byte[] stringToByte(String s, byte[] b, int offset, int len)
	{
		return charToByte(s.toCharArray(), b, offset, len);		
	}

	static byte[] charToByte(char[] c, byte[] b, int offset, int len)
	{
		return utfHandler.charToByte(c, b, offset, len);
	}

	public static char[] byteToChar(byte[] b, int offset, int len)
	{
		return utfHandler.byteToChar(b, offset, len);
	}

    public static PicN literalN(String value) {
        return new PicN(value);
    }
    
    /**
     * Constructor
     * @param mem the byte array that which form the field.
     * @param offs the initial offset to be used in mem
     * @param length The length of the new field.
     * @param dimSize An array of dimension sizes.
     * @param dim An array of dimensions.
	 * @param name the variable name
	 * @param pComma true if decimal_point_comma
	 * @param isJust true if the field is justified
     */
    public PicN(byte[] mem, int offs, int length, int[] dimSize, int[] dim,
            String name, boolean pComma, boolean isJust) {
        super(mem, offs, length, dimSize, dim, name, pComma, isJust);
    }

    /**
     * Constructor
     * @param parent A CobolVar object used for allocating memory.
     * @param offs An offset to be used in allocation.
     * @param length The length of the new field.
     * @param dimSize An array of dimension sizes.
     * @param dim An array of dimensions.
     * @param name the field name
	 * @param pComma true if decimal_point_comma
	 * @param isJust true if the field is justified
     */
    public PicN(CobolVar parent, int offs, int length, int[] dimSize, int[] dim,
            String name, boolean pComma, boolean isJust) {
        super(parent, offs, length, dimSize, dim, name, pComma, isJust);
    }
        
    /**
     * Constructor.  The new instance will contain the data provided in the
     * parameter.
     * @param value A String containing the character data to put in the new
     * instance.
     */
    public PicN(String value) {
		// Each character takes 2 bytes, so a 3-character literal yields a 6-byte field; the
		// literal is then marked final so later set calls leave it unchanged.
		super(stringToByte(value, new byte[value.length()*2]));
		this.isFinal = true;
    }

    private static byte[] adjByte(byte[] val)
    {
    	// a single byte is widened to a two bytes character
		if (val.length == 1)
		{
			// A one-byte figurative value is widened to one character: 0xFF becomes 0xFF 0xFF so
			// that HIGH-VALUE stays all ones, and any other byte gets a zero high byte.
			byte[] ret = new byte[2];
			if ((ret[1] = val[0]) == (byte)0xFF)
				ret[0] = (byte)0xFF;
			else ret[0] = 0;
			// Byte order is adjusted by the handler after widening, so the stored pair matches how
			// the other conversions in this class lay out characters.
			utfHandler.swapByteArray(ret);
			return ret;
		}
		else 
		{
			// A multi-byte value is reordered in a copy, so the caller's array is left as it is.
			byte[] ret = val.clone();
			utfHandler.swapByteArray(ret);
			return ret;
		}
    }
    
    /**
     * Constructor.  The new instance will contain the data provided in the
     * parameter.
     * @param value A byte array containing the character data to put in the new
     * instance.(Only used to handle figurative constants like X"FF")
     */
    public PicN(byte[] value) {
        super(adjByte(value));
        this.isFinal = true;
    }
    
    /**
     * Constructor.  The new instance will contain the data provided in the
     * parameter.
     * @param ch A character containing the data to put in the new instance.
     */
    public PicN(int ch) {
        // Splits the character into its high byte followed by its low byte; bits above 16 are
        // dropped, so 0x10041 stores as 0x00 0x41.
        super(new byte[]{(byte)((ch & 0xFF00)>>8), (byte)(ch&0x00FF)});
        this.isFinal = true;
    }
        
    /**
     * Right justify the value and enlarge/truncate it to this variable size.
     * @param nv The numeric variable to set.
     */
    protected void set(NumericVar nv) {
        // Digit count of the number including decimals; for example 5 integer digits and 2
        // decimals give 7 characters.
        int nvLen = nv.intLength() + nv.scale();
        // The buffer is at least as wide as the field, so the rendered number is right-aligned
        // within len, with any padding ahead of it.
        int len = Math.max(getLength(), nvLen);
        byte[] srcB = new byte[len];
        nv.num().toCobolByteArray(srcB, len, encoded_digits);

		// d is the count of leading padding positions in srcB ahead of the digits; it is 0 when
		// the number is as wide as, or wider than, the field.
		int d = len - nvLen;
		char[] srcC;
        if (d > 0){
        	// A justified field keeps the full field width and replaces the leading padding with
        	// spaces. Otherwise only the nvLen digit characters are passed on, and set then lays
        	// them out from the left.
        	if (isJustified) {
        		srcC = new char[len];
        		int i;
        		for (i = 0; i < d; i++) {
        			srcC[i] = fillCh;
        		}
        		for (; i < len; i++) {
					srcC[i] = (char)srcB[i];
				}
        	} else {
        		srcC = new char[nvLen];
        		for (int i = 0; i < (nvLen); i++) {
					srcC[i] = (char)srcB[i + d];
				}
        	}
        } else {
    		// The number is at least as wide as the field, so every rendered byte is passed on;
    		// set keeps only as much as fits.
    		srcC = new char[len];
    		for (int i = 0; i < (len); i++) {
				srcC[i] = (char)srcB[i];
			}
		}
        set(srcC, true);
    }
    
    /**
     * Contains the logic to set a char[] value into the memory used to store
     * all the data in this structure.
     * The set operation is not performed if <code>isFinal</code> is true;
     * @param value the character array to put into the memory area used by 
     * this variable.
     * @param dofill boolean value that indicates if the memory area should
     * be automatically filled before the operation or not.
     * @return a boolean value that indicates if the result has been truncated
     * of any characters in the value or not.
     * @see CobolVar#set(char[], boolean)
     */
    public boolean set(char[] value, boolean dofill) {
		// Each character becomes 2 bytes, so an n-character value is stored as a 2n-byte source.
		int bLen = value.length*2;
		byte[] src = charToByte(value, new byte[bLen], 0, bLen);
		return set(src, 0, src.length, dofill);
    }

    /**
     * Contains the logic to set a String value into the memory used to store
     * all the data in this structure.
     * The set operation is not performed if <code>isFinal</code> is true;
     * @param value the String to put into the memory area used by 
     * this variable.
     * @param dofill boolean value that indicates if the memory area should
     * be automatically filled before the operation or not.
     * @return a boolean value that indicates if the result has been truncated
     * of any characters in the value or not.
     * @see CobolVar#set(char[], boolean)
     */
    public boolean set(String value, boolean dofill) {
    	return set(value.toCharArray(), dofill);
    }

    /**
     * Contains the logic to set a generic byte array into the memory used to store
     * all the data in this structure.
     * The set operation is not performed if <code>isFinal</code> is true;
     * @param src  a byte array that contains the data to put in the internal
     * data store.  Not all the byte array is necessarily used.
     * @param dofill boolean value that indicates if the memory area should
     * be automatically filled before the operation or not.
     * @return a boolean value that indicates if the result has been truncated
     * of any characters in the value or not.
     */
	public boolean set(byte[] src, int srcStart, int srcLen, boolean dofill) {
        // if memory == null then length == 0
        int end = getEnd(); // 0-based(end excluded)
        int len = getLen();
        // the difference between the src string and the dest string
        int diff = len - srcLen;
        
        // A final instance, such as a literal, is never changed; the method always returns false,
        // so truncation is not reported.
        if (isFinal) {
        	return false;
        }
        // The source is as long as or longer than the field. A justified field keeps the rightmost
        // bytes, skipping -diff bytes at the start; otherwise it keeps the leftmost len bytes.
        if (diff <= 0) {
        	if (isJustified) Factory.myArraycopy(src, (srcStart - diff), 
        			getMemory(), getOffset(), len);
        	else Factory.myArraycopy(src, srcStart, getMemory(), getOffset(), len);
        } else {
        	if (isJustified) {
        		// A shorter source in a justified field is placed at the right end, and the start
        		// is filled with spaces only when dofill is set.
        		Factory.myArraycopy(src, srcStart, getMemory(), getOffset() + diff, srcLen);
        		if (dofill) Factory.myFill(getMemory(), getOffset(), end - srcLen, fillBA);
        	} else {
        		Factory.myArraycopy(src, srcStart, getMemory(), getOffset(), srcLen);
        		// A shorter source in a normal field is placed at the left, and the rest is filled
        		// with spaces only when dofill is set.
        		if (dofill) Factory.myFill(getMemory(), getOffset() + srcLen, end, fillBA);
        	}
        }   
        return false;
    }
    
    /**
     * Set this variable to a PicX object of possibly different length than this.
     * Contains the logic to set this structure to another data PicX structure
     * @param px The PicX object containing the information to copy in this variable
     */
    public void set(PicX px) {
    	// The text is converted to 2 bytes per character before being stored, so single-byte
    	// sources are widened character by character.
    	String val = px.toString();
		set(stringToByte(val, new byte[val.length()*2]));
    }
    
    /**
     * Set this variable to a PicNumEdit object of possibly different length than this.
     * @param pe The PicNumEdit object containing the information to copy in this variable
     */
    public void set(PicNumEdit pe) {
    	String val = pe.toString();
		set(stringToByte(val, new byte[val.length()*2]));
    }

    /**
     * Copy the contents of the argument in this variable.
     * @param s The variable containing the data to copy
     */
    public void set(PicN  s) {
    	super.set(s);
    }

    /**
     * Copy the contents of the current variable in the field provided.
     * @param dest The field to use as a destination of the copy operation
     */
    public CobolVar moveTo(PicX dest) {
        // The destination receives the decoded characters, not the raw 2-byte storage.
        dest.set(toString());
        return this;
    }
        
    /**
     * The method redefines since is this type is bigger than the others.
     * @param cfrt a numeric literal type
     * @return 1 if cfrt < this, 0 if cfrt=this, -1 if cfrt>this.
     */
    public int compareTo(NumericLiteralAll cfrt) {
        // The comparison is delegated to the literal and its sign is flipped, so the result is
        // still seen from this variable's side.
        return -cfrt.compareTo(this);
    }
    
    /**
     * The method redefines since is this type is bigger than the others.
     * @param val any cobol variable whose value has to be matched.
     * @return 1 if val < this, 0 if val=this, -1 if val>this.
     */
    public int compareTo(CobolVar val) {
		// Characters are compared one position at a time. The shorter operand is treated as if
		// padded with spaces, so "AB" equals "AB  ".
		char[] mem = byteToChar(getMemory(), getOffset(), getLen());
        char[] val_mem = val.toString().toCharArray();
        int i;
        int minLen = (mem.length <= val_mem.length) 
            ? mem.length : val_mem.length;
        for (i = 0; i < minLen; i++)
        {
            if(mem[i] != val_mem[i])
                return mem[i] - val_mem[i];
        }
        // Once the common prefix matches, the longer side decides the result; any character other
        // than a space in its tail makes the values differ.
        if (mem.length < val_mem.length)
        {
        	for (; i < val_mem.length; i++) {
        		if(fillCh != val_mem[i])
                	return fillCh - val_mem[i];
			}
        }
        else 
        {
        	for (; i < mem.length; i++) {
        		if(mem[i] != fillCh)
                	return mem[i] - fillCh;
			}
        }
        return 0;
    }
    
    /**
     * Compare this variable with num. It coerces <code>nv</code> into a
     * a PicX and than perform a <code>compareTo</code> between this fields.
     * @param nv a numeric variable
     * @return 1 if nv < this, 0 if nv=this, -1 if nv>this.
     */
    public int compareTo(NumericVar nv) {
        // The number is first turned into its display text, then compared as a national string.
        return super.compareTo(new PicN(nv.basicToString()));
    }

    /**
     * The method redefines since is this type is bigger than the others.
     * @param cfrt a numeric literal type
     * @param alphabet the collating sequence alphabet to be used in the comparation.
     * @return 1 if cfrt < this, 0 if cfrt=this, -1 if cfrt>this.
     */
    public int compareTo(NumericLiteralAll cfrt, int[] alphabet) {
        return -cfrt.compareTo(this, alphabet);
    }
    
    /**
     * The collating sequence is ignored: the comparison is the same
     * as {@link #compareTo(CobolVar)}.
     * @param val cobol variable whose value has to be matched.
     * @param alphabet the collating sequence alphabet (not used).
     * @return 1 if val < this, 0 if val=this, -1 if val>this.
     */
    public int compareTo(CobolVar val, int[] alphabet) {
    	return compareTo(val);
    }
    
    /**
     * Compare this variable with num. It coerces <code>nv</code> into a
     * a PicX and than perform a <code>compareTo</code> between this fields.
     * @param nv a numeric variable
     * @param alphabet the collating sequence alphabet to be used in the comparation.
     * @return 1 if nv < this, 0 if nv=this, -1 if nv>this.
     */
    public int compareTo(NumericVar nv, int[] alphabet) {
        return super.compareTo(new PicN(nv.basicToString()), alphabet);
    }
    
    /**
     * Convert this data field into a String
     * @return a String
     */
    public String toString() {
        // Only this field's slice of the shared memory is decoded, not the whole array.
        return new String(byteToChar(getMemory(), getOffset(), getLen()));
    }
        
    /**
     * return 0 if memory==null, otherwise the length in bytes / 2 because every char
     * is saved in 2 bytes
     */
    public int getLength() {
        // Each character takes 2 bytes, so the byte length is halved; a field with no memory
        // reports 0.
        if (getMemory() == null)
            return 0;
        else 
        	return getLen()/2;
    }
    
    /**
     * Return the first byte of the contents of a PicX structure
     * @return a byte corresponding to the first byte of the data
     */
    public byte tobyte() {
        // The first character is narrowed to a byte, so its high 8 bits are dropped; an empty
        // value gives 0.
        byte result;
        String s = toString();
        if (s.length() > 0)
            result = (byte)s.charAt(0);
        else
            result = 0;
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.veltera.types.IntervalsCobolVar#intISub(int)
     */
    public ICobolVar intISub(int start) {
    	return subN(start);
    }
    
    /* (non-Javadoc)
     * @see com.veltera.types.IntervalsCobolVar#intISub(int, int)
     */
    public ICobolVar intISub(int start, int subLen) {
    	return subN(start, subLen);
    }
    
    public PicN subN(int start) {
		// With 1-based positions, the substring runs from start to the last character; for
		// example, a 5-character field with start 2 gives length 4.
		return subN(start, getLen()/2 - (start) + 1);
    }
    
	/**
	 * Create a sub variable of this field using the specified subscript.
	 * <code>PicN</code> is like a <code>PicX</code> that operates on
	 * a 2 bytes character base. This method here is refined since the
	 * standard implementation in case a parameter is out of limits, is
	 * different than the default one defined in <code>subX</code>.
	 * 
	 * @param  start 	the start subscription
	 * @param  subLen 	the subscription length
	 * @return 			the substring 
	 * @see				PicX#subX(int)
	 */    
    public final PicN subN(int start, int subLen) {
		// The limit is measured in characters and never exceeds the backing array, so a slice
		// can't reach past the memory.
		int len =  Math.min(getMemory().length, getLen())/2;
		int newLen = checkSubLen(start, subLen, len);
		if (newLen > 0) {
			len = newLen;
		} else {
			// A checkSubLen result of 0 or less means the range is out of bounds. Depending on
			// substringCheck, the runtime logs it (-1), throws (1), or carries on silently.
			switch (substringCheck)
			{
			case -1: 
				Factory.log("CHECK SUBSTRING: detected index out of bound "+
						name+"("+start+":"+subLen+")"+" ["+len+"]");
				break;
			case 1:
				throw new VelteraRuntimeException(1,
						name+"("+start+":"+subLen+")"+" ["+len+"]");    	
			}
		}
		if (start < 1) {
			start = 1;
		}
		int maxLen = len - (start - 1);
		PicN result;
		// A start past the end gives an empty value, and so does a length of 0 or less unless
		// substr0lenAll makes it mean "to the end".
		if (start > len || (subLen <= 0 && !substr0lenAll))
		{
			result = new PicN("");
		} else {
			if (subLen > 0 && subLen <= maxLen) {
				maxLen = subLen;
			}
			// The result is a view over the same bytes rather than a copy, so writes to it change
			// this field; positions are converted to bytes by multiplying by 2.
			result = new PicN(getMemory(),
					getOffset() + (start - 1) * 2,
					maxLen * 2,
					null, null, name, isDecPointComma, isJustified);
			// A dynamic memory gets its own MemMan wrapped around the current array, so the view
			// is not affected when this variable's storage is reallocated.
			if (memory.isDynamic()) {
				result.memory = new MemMan(getMemory());
			} else {
				result.memory = getMemMan();
			}
		}
		return result;
    }

    /**
     * Fill this variable with spaces
     */
    public void setSpace() {
        Factory.myFill(getMemory(), getOffset(), getEnd(), fillBA);
    }

    /**
     * Fill this variable with '0'
     */
    public void setZero() {
        set('0');
    }

	public void setAllZero() {
        // Writes the two-byte '0' pattern into every position, unlike setZero, which goes through
        // set('0').
        Factory.myFill(getMemory(), getOffset(), getEnd(), zeroBA);
	}

    /**
     * Calls the toString method
     */
    public String basicToString() {
        return toString();
    }

	protected void setInspectReplacingValue(char[] source) {
		set(new String(source), false);
	}

}
