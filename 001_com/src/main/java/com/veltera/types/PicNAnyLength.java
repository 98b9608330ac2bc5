package com.veltera.types;

import com.veltera.rts.Factory;
import com.veltera.rts.IPicAnyLength;
import com.veltera.rts.VelteraRuntimeException;

/**
 * PicNAnyLength is the national type that doesn't have a fixed length.
 * 
 */
public class PicNAnyLength extends PicN implements IPicAnyLength {

    private static final long serialVersionUID = 123L;
	/**
	 * When the variable is a table, each element gets its own memory; the array holds one extra
	 * entry, which out-of-range indexes fall back to.
	 */
	private MemMan[] memoryArray;
	private int index;
	private int ppos;
	/**
	 * A value greater than 0 means the variable is linked to a fixed-length field: that byte
	 * length is used, and the memory is never reallocated.
	 */
	private int linkedVarLen;// set when the pointer is linked
	
	public PicNAnyLength(byte[] mem, int offs, int length, int[] dimSize, int[] dim, String name, boolean pComma, boolean isJust) {
		// The declared length is ignored and storage starts empty; ppos -1 means no dynamic slot
		// is used.
		super(new byte[0], offs, 0, dimSize, dim, name, pComma, isJust);
		init();
		this.ppos = -1;
	}
	
	/**
	 * Constructor 
	 * @param parent
	 * @param offs
	 * @param length
	 * @param dimSize
	 * @param dim
	 * @param name
	 * @param pComma
	 * @param isJust
	 */
	public PicNAnyLength(CobolVar parent, int offs, int length, int[] dimSize, int[] dim, String name, boolean pComma, boolean isJust) {
		super(parent, offs, 0, dimSize, dim, name, pComma, isJust);
		init();
		if (memoryArray == null) {
			// A scalar variable takes its own dynamic slot in the parent's memory; a table instead
			// uses memoryArray.
			this.ppos = memory.addDynamic();
		} else {
			this.ppos = -1;
		}
	}
	
	private void init() {
		curOffset = 0;
		if (getParent() != null) {
			getParent().addDynamicVar(this);
		}
		if (dimensions != null && dimensions.length > 0 && dimensions[0] > 0) {
			int i; 
			int totSize = 1;
			for (i = 0; i < dimensions.length; i++)
				totSize *= dimensions[i];
			// Product of the dimensions plus one; for example, dimensions 3 and 4 give 13 entries,
			// the last one being the overflow slot.
			totSize++;
			
			memoryArray = new MemMan[totSize];
			for (i = 0; i < totSize; i++)
				memoryArray[i] = new MemMan(new byte[0]);
		}
	}
	
	MemMan getMemMan() {
		if (memoryArray == null) {
			return memory;
		} else {
			return memoryArray[index];
		}
	}
    
    /**
     * Return the byte array used to store this item.
     * @return the byte array where the data is kept.
     */
	public byte[] getMemory() {
		byte[] result = intGetMemory();
		// Unallocated storage is reported as an empty array, so callers never receive null; isNull
		// checks the raw value instead.
		if (result == null)
			result = new byte[0];
		return result;
	}
	
	private byte[] intGetMemory() {
		byte[] result;
		if (memoryArray == null)
			result  = memory.getMemory(ppos);
    	else
    		result = memoryArray[index].getMemory();
		return result;
	}
	
	public boolean isNull() {
		return intGetMemory() == null;
	}
	
	/**
	 * link: links two memory chunks
     * after linked, memory is initialized with src memory, but the idea is to use 
     * this linked memory in SET_STATEMENT
     * 
	 * @param src   
     * 
	 */
	public CobolVar link(CobolVar src) {
		if (src instanceof PicNAnyLength) {
			// Linking to another any-length variable shares its dynamic slot. Linking to any other
			// field records that field's maximum length, which then fixes this variable's size.
			ppos = ((PicNAnyLength)src).ppos;
			linkedVarLen = 0;
		} else {
			ppos = -1;
			linkedVarLen = src != null ? src.getMaxLength() : 0;
		}
		super.link(src);
		return this;
	}
	
	/**
	 * Alloc memory. Nothing is done when a linked memory exists
     * 
	 * @param size
	 */
	public void allocMemory(int size) {
        if (linkedVarLen == 0) {
			if(memoryArray == null) 
				memory.allocMemory(ppos, size);
	        else 
	        	memoryArray[index].allocMemory(ppos, size);
        }
	}
	
	/**
	 * Return the length in bytes: the linked variable length if linked,
	 * otherwise the length of the allocated memory
	 */
	int getLen()
	{
		// A linked variable reports the linked field's length; otherwise the size of whatever is
		// currently allocated.
		return linkedVarLen > 0 ? linkedVarLen :  getMemory().length;
	}

    /**
     * Fill this variable with spaces
     */
    public void setSpace() {
        if (linkedVarLen > 0) {
        	super.setSpace();
        } else {
        	// An unlinked variable becomes empty when set to spaces, since its length follows its
        	// content.
        	allocMemory(0);
        }
    } 
	
	/**
	 * Create a copy of this object
	 *
	 */
	public CobolVar intCopy() {
		PicNAnyLength result = (PicNAnyLength)super.intCopy();
		// The copy does not share this variable's dynamic slot.
		result.ppos = -1;
        return result;
	}
    
	public CobolVar intAt(int idx) {
        return intAt(new int[]{idx});
    }
    
	public CobolVar intAt(int[] idxs) {
		if (inDynamicTable)
			return intDyAt(idxs);
		if (dimensions != null && dimensions.length == idxs.length)
		{
			PicNAnyLength result;
			try {
				// The element is returned as a clone, so only its index differs from this
				// variable, while memoryArray is shared.
				result = (PicNAnyLength)this.clone();
			} catch (CloneNotSupportedException e) {
				System.out.println(e);
				result = this;
			}
			int ix = 0;
			int glob = 1;
			for (int i = idxs.length-1; i >= 0; i--) 
			{
				// Index in row-major order from 1-based subscripts; for dimensions {3,4} and
				// subscripts (2,3): (3-1)*1 + (2-1)*4 = 6.
				ix += ((idxs[i])-1) * glob;
				glob *= dimensions[i];
			}
			result.index = ix;
			// An index below 0, or reaching the last (overflow) entry or beyond, is redirected to
			// that entry, after a throw or a log depending on arrayCheck.
			if (ix < 0 || ix >= memoryArray.length-1) {
				if (arrayCheck == 1) 
					throw new VelteraRuntimeException(1, name);
				else if (arrayCheck == -1) {
					Factory.log(getMsgIndexOutOfBound(idxs));
				}
				result.index = memoryArray.length-1;
			}
			return result;			
		}
		else 
			throw new VelteraRuntimeException(1, name);
	}
    
	public CobolVar intAtNC(int idx) {
        return intAt(new int[]{idx});
    }
    
	public CobolVar intAtNC(int[] idxs) {
		if (inDynamicTable)
			return intDyAt(idxs);
		// Unlike intAt, no clone is made: this instance's own index is changed, so an element
		// reference obtained earlier now points to the new element.
		PicNAnyLength result = this;
		if (dimensions != null && dimensions.length == idxs.length)
		{
			int ix = 0;
			int glob = 1;
			for (int i = idxs.length-1; i >= 0; i--) 
			{
				ix += ((idxs[i])-1) * glob;
				glob *= dimensions[i];
			}
			result.index = ix;
			if (ix < 0 || ix >= memoryArray.length-1) {
				if (arrayCheck == 1) 
					throw new VelteraRuntimeException(1, name);
				else if (arrayCheck == -1) {
					Factory.log(getMsgIndexOutOfBound(idxs));
				}
				result.index = memoryArray.length-1;
			}
			return result;			
		}
		else 
			throw new VelteraRuntimeException(1, name);
	}

    /**
     * Checks if src is a PicNAnyLength with the same dimensions as this.
     * @param src the variable to check
     * @return true if src is compatible with this variable
     */
	private boolean check(CobolVar src) {
		if (src instanceof PicNAnyLength) {
			PicNAnyLength s = (PicNAnyLength)src;
			if (this.dimensions != null) {
				if (s.dimensions == null)
					return false;
				if (this.dimensions.length != s.dimensions.length)
					return false;
				for (int i = 0; i < this.dimensions.length; i++) {
					if (this.dimensions[i] != s.dimensions[i])
						return false;
				}
			} else if (s.dimensions != null) {
				return false;
			}
			return true;
		} 
		return false;	
	}
	
    /**
     * Perform a linking between this field and the argument provided.
     * @param src the field  to use as the linking source
     * @param srcCurIdxs the current indexes of the source
     * @return <i>true</i> if the link has been done, <i>false</i> if not.
     */
	protected boolean dynGroupLink(CobolVar src, int[] srcCurIdxs) {
		if (check(src)) {
			// Shares the source's storage, so writes through either variable are visible in both.
			memory = ((PicNAnyLength)src).memory;
			ppos = ((PicNAnyLength)src).ppos;
			memoryArray = ((PicNAnyLength)src).memoryArray;
			curOffset = 0;
			return true;
		}
		return false;
	}

	/**
	 * Contains the logic to set a char[] value into the memory used to store
	 * all the data in this structure. The memory is reallocated to the
	 * size of the value.
	 * @param value the character array to put into the memory area used by 
	 * this variable.
	 * @param dofill not used.
	 * @return always false.
	 * @see CobolVar#set(char[], boolean)
	 */
	public boolean set(char[] value, boolean dofill) {
		// A linked variable is set like the fixed item it is linked to, at its offset.
		if (linkedVarLen > 0)
			return super.set(value, dofill);
		int bLen = value.length*2;
		// The storage is resized to exactly 2 bytes per character before the bytes are written
		// from offset 0.
		allocMemory(bLen);
		charToByte(value, getMemory(), 0, bLen);
		return false;
	}

	/**
	 * Contains the logic to set a generic byte array into the memory used to store
	 * all the data in this structure. The memory is reallocated to
	 * <code>srcLen</code> bytes.
	 * @param src  a byte array that contains the data to put in the internal
	 * data store.  Not all the byte array is necessarily used.
	 * @param dofill not used.
	 * @return always false.
	 */
	public boolean set(byte[] src, int srcStart, int srcLen, boolean dofill) {
		// The size follows the source exactly, so nothing is truncated or padded unless the
		// variable is linked: then it is set like the fixed item, at its offset.
		if (linkedVarLen > 0)
			return super.set(src, srcStart, srcLen, dofill);
		allocMemory(srcLen);
		Factory.myArraycopy(src, srcStart, getMemory(), 0, srcLen);
	    return false;
	}
	
	private static char[] zero = {'0'};
	/**
	 * Fill this variable with '0'.
	 */
	public void setZero() {
		set(zero, false);
	}
	
	/**
	 * Set this variable to a PicX object of possibly different length than this.
	 * Contains the logic to set this structure to another data PicX structure
	 * @param px The PicX object with the information to copy in this variable
	 */
	public void set(PicX px) {
		// A figurative type of -2 goes through setSpace, which empties the value or, when linked,
		// fills it with spaces.
		if (px.getFigurativeType() == -2){
			setSpace();
		} else {
			set(px.toString(), false);
		}
	}
	
	/**
	 * Copy the contents of the argument in this variable.
	 * @param s The variable containing the data to copy
	 */
	public void set(PicNAnyLength  s) {
		byte[] src = s.getMemory();
		set(src, 0, src.length, false);
	}

	/**
	 * Copy the contents of the current variable in the field provided.
	 * @param dest The field to use as a destination of the copy operation
	 */
	public CobolVar moveTo(PicX dest) {
		dest.set(toString());
		return this;
	}

	/**
	 * Convert this data field into a String
	 * @return a String
	 */
	public String toString() {
		if (linkedVarLen > 0)
			return super.toString();
		byte[] b = getMemory();
		return new String(byteToChar(b, 0, b.length));
	}

	/**
	 * returns the length in bytes / 2 (exactly, the number of chars contained in memory)
	 */
	public int getLength() {
		return getLen()/2;
	}


	/**
	 * Calls the toString method
	 */
	public String basicToString() {
		return toString();
	}
	
	/**
	 * Perform a string operation.
	 * @param src          An array containing the source fields to move into this.
	 * @param delims       The delimiters to use 
	 * @param trailing     trailing flags
	 * @param pointer      pointer
	 * @return             A boolean value indicating if the operation performing
     *                     string exceeds the length of the dest field 
     *                     (on OK status <i>false</i> is returned, on status 
     *                     <i>true</i> is returned).
	 */
	public boolean stringByte(CobolVar[] src, CobolVar[] delims, boolean trailing[], NumericVar pointer) {
		return super.string(src, delims, trailing, pointer, true);
	}
	
	public boolean stringByte(CobolVar[] src, CobolVar[] delims, boolean trailing[], NumericVar pointer, boolean isAnsi85) {
		return super.string(src, delims, trailing, pointer, isAnsi85);
	}

	/**
	 * Resets the current offset when the variable is not linked.
	 */
	protected void updateEnd() {
		if (linkedVarLen == 0) {
			curOffset = 0;
		}
	}
	
	/**
	 * Allocate memory for the var and fill it with spaces.
	 * @param newSize the new size. 0 clears the var.
	 * 
	 */
	public void setSize(int newSize){
		// Sizes are counted in characters and stored as 2 bytes each; a negative size is treated
		// as 0.
		allocMemory(Math.max(0, newSize)*2);
		super.setSpace();
	}

	/**
	 * Contains the logic to set a byte array into the memory used to store
	 * all the data in this structure, using its maximum length and not
	 * the actual one.
	 * @param src the byte array to put into the memory area used by 
	 * this variable.
	 * @return a boolean value that indicates if the result has been truncated
	 * of any bytes in the value or not.
	 */
	public boolean setUsingMaxLen(byte[] src) {
		allocMemory(src.length);
		return set(src, 0, src.length, getLen(), true);
	}

	/**
	 * Create a sub variable from <code>start</code> to the end, enlarging
	 * the memory when <code>start</code> is beyond it.
	 */
	public PicN subN(int start) {
		int len = getLength();
		// A start beyond the current length first grows the memory to start characters and then
		// returns an empty value.
		int subLen = len - start + 1; 
		if (subLen <= 0) {
			if (start > len) {
				increaseMemory(start);
				return new PicN("");
			} else {
				return subN(start, 1);
			}
		} else {
			return subN(start, subLen);
		}
	}
	
	protected int checkSubLen(int start, int subLen, int len) {
		int newLen;
		if (subLen <= 0 && substr0lenAll) {
			newLen = start;
		} else {
			// Any-length variables grow instead of failing, so checkSubLen never signals an error
			// here and the end position becomes the new length.
			newLen = start + Math.max(1, subLen) - 1;
		}
		if (newLen > len) {
			increaseMemory(newLen);
			return newLen;
		} else {
			return len;
		}
	}
	
	/**
	 * Reallocate memory without losing data.
	 * @param newLen
	 */
	private void increaseMemory(int newLen) {
		byte[] mem = getMemory();
		// The old array is kept before reallocating. The new memory is filled with spaces and the
		// old bytes are copied to its start, so existing content stays and new positions are
		// blank.
		allocMemory(newLen*2);
		super.setSpace();
		byte[] newMem = getMemory();
		Factory.myArraycopy(mem, 0, newMem, 0, mem.length);
	}
}
