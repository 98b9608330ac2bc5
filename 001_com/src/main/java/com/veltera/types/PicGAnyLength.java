/*
 * Implements a double-byte item whose byte length follows what is stored in it, extending PicG. A
 * scalar keeps its bytes in a slot of the shared MemMan chosen by ppos. A table instead gets one
 * MemMan per element in memoryArray, selected by index, which intAt sets. When linked to a
 * non-dynamic variable, linkedVarLen holds that variable's maximum length: allocation is then
 * skipped and moves fall back to the fixed-length PicG logic. Each move reallocates the buffer to
 * the source length, and substring access past the end grows the buffer, keeping the old bytes in
 * front.
 */
package com.veltera.types;

import com.veltera.rts.Factory;
import com.veltera.rts.IPicAnyLength;
import com.veltera.rts.VelteraRuntimeException;

 public class PicGAnyLength extends PicG implements IPicAnyLength {
	
	/**
	 * serialVersionUID lets serialized instances be read back while the class stays compatible.
	 */
	private static final long serialVersionUID = 123L;

	private MemMan [] memoryArray;

	private int index;

	private int ppos;

	private int linkedVarLen;

	public PicGAnyLength (byte [] mem, int start, int len
		, int [] dimSize, int[] dim
		, String name, boolean dComma, boolean justified) {
		// The passed memory and length are ignored; the item starts empty.
		super (new byte [0], start, 0
			   , dimSize, dim, name, dComma, justified);
		init ();

		ppos = -1;
	}

	public PicGAnyLength (CobolVar parent, int start, int len
		, int [] dimSize, int[] dim
		, String name, boolean dComma, boolean justified) {
		super (parent, start, 0
			   , dimSize, dim, name, dComma, justified);

		init ();

		// Only a scalar claims a dynamic slot in the shared MemMan; table elements use memoryArray
		// instead.
		if (memoryArray == null) {
			ppos = memory.addDynamic ();
		} else {
			ppos = -1;
		}
	}

	private void init () {
		curOffset = 0;
		if (getParent () != null) {
			getParent ().addDynamicVar (this);
		}
	
		// Dimensions that are null, empty or start with a size of 0 or less leave memoryArray
		// null.
		if(dimensions == null || dimensions.length <= 0 || dimensions[ 0 ] <= 0) {
			return;
		}
	
		int i;
		int totSize = 1;	

		for (i = 0; i < dimensions.length; i++) {
			totSize *= dimensions[ i ];
		}
		// one extra slot receives out-of-bound accesses
		totSize++;

		memoryArray = new MemMan [ totSize ];

		for (i = 0; i < totSize; i++) {
			memoryArray [ i ] = new MemMan (new byte [0]);
		}
	}

	public CobolVar link (CobolVar src) {

		// Linking to another any-length item shares its slot, while linking to any other variable
		// fixes the length to that variable's maximum.
		if (src instanceof PicGAnyLength) {
			ppos = ((PicGAnyLength)src).ppos;
			linkedVarLen = 0;
		} else {
			ppos = -1;
			linkedVarLen = (src != null) ? src.getMaxLength () : 0;
		}

		super.link (src);
		return this;
	}

	public byte [] getMemory () {
		byte [] Return = intGetMemory ();
		// A null buffer means nothing has been allocated; callers still get an empty array, while
		// isNull reports the real state.
		if (Return == null) {
			Return = new byte [0];
		}
		return Return;
	}

	private byte [] intGetMemory () {
		byte [] Return;
		if (memoryArray == null) {
			Return = memory.getMemory (ppos);
		} else {
			Return = memoryArray [index].getMemory ();
		}
		return Return;
	}

	public boolean isNull () {
		return (intGetMemory () == null);
	}

	public void allocMemory (int dim) {
		// A linked item keeps the linked variable's storage and is never reallocated.
		if (linkedVarLen != 0) {
			return;
		}
		if (memoryArray == null) {
			memory.allocMemory (ppos, dim);
		} else {
			memoryArray [index].allocMemory (ppos, dim);
		}
	}

	int getLen () {
		return (linkedVarLen > 0) ? linkedVarLen : getMemory ().length;
	}

	public void setSpace () {
		if (linkedVarLen > 0) {
			super.setSpace ();
		} else {
			// An unlinked item is made empty instead of being padded with spaces.
			allocMemory (0);
		}
	}

	public CobolVar intCopy () {
		PicGAnyLength Return = (PicGAnyLength) super.intCopy ();
		// The copy is detached from the original's dynamic slot index.
		Return.ppos = -1;
		return Return;
	}

	public CobolVar intAt (int idx) {
		return intAt(new int [] { idx });
	}
	public CobolVar intAt(int[] idxs) {
	
		if(inDynamicTable) {
			return intDyAt(idxs);
		}
	
		if(dimensions == null || dimensions.length != idxs.length) { 
			throw new VelteraRuntimeException (1, name);
		}
		PicGAnyLength Return;
		try {
			Return = (PicGAnyLength)super.clone();
		}
		catch (CloneNotSupportedException e) {
			System.out.println(e);
			Return = this;
		}

		int ix = 0;
		int glob = 1;
		// Subscripts are 1-based and row-major: dimensions {3,2} with subscripts (2,1) give 1*2 +
		// 0 = index 2.
		for (int i = idxs.length - 1; i >= 0; i--) {
			ix += (idxs [i] - 1) * glob;
			glob *= dimensions [i];
		}

		Return.index = ix;
	
		// An index outside the real elements throws when arrayCheck is 1, logs when it is -1, and
		// in every non-throwing case redirects to the overflow slot.
		if (ix < 0 || ix >= memoryArray.length - 1) {
			if(arrayCheck == 1) {
				throw new VelteraRuntimeException (1, name);
			}
			if(arrayCheck == -1) {
				Factory.log(getMsgIndexOutOfBound(idxs));
			}
			Return.index = memoryArray.length - 1;
		}
		return Return;
	}

	public CobolVar intAtNC (int idx) {
		return intAt(new int [] { idx });
	}
	public CobolVar intAtNC(int[] idxs) {
	
		if(inDynamicTable) {
			return intDyAt(idxs);
		}

		// Unlike the array form of intAt, this sets the index on this object rather than on a
		// clone, so a later call changes what an earlier result addresses.
		PicGAnyLength Return = this;

		if(dimensions == null || dimensions.length != idxs.length) { 
			throw new VelteraRuntimeException (1, name);
		}
		int ix = 0;
		int glob = 1;
		for (int i = idxs.length - 1; i >= 0; i--) {
			ix += (idxs [i] - 1) * glob;
			glob *= dimensions [i];
		}

		Return.index = ix;
	
		if (ix < 0 || ix >= memoryArray.length - 1) {
			if(arrayCheck == 1) {
				throw new VelteraRuntimeException (1, name);
			}
			if(arrayCheck == -1) {
				Factory.log(getMsgIndexOutOfBound(idxs));
			}
			Return.index = memoryArray.length - 1;
		}
		return Return;
	}

	/**
	 * Accepts only another any-length item whose dimension sizes all match, or where both have no
	 * dimensions.
	 */
	private boolean check(CobolVar src) {
		if (!(src instanceof PicGAnyLength)) {
			return false;
		}
		PicGAnyLength s = (PicGAnyLength)src;
	
		if(dimensions != null) {
			if(s.dimensions == null) {
				return false;
			} else {
				if(dimensions.length != s.dimensions.length) {
					return false;
				}
				for(int i=0; i<dimensions.length ;i++) {
					if(dimensions[ i ] != s.dimensions[ i ])
						return false;
				}
			}
		} else {
			if(s.dimensions != null) {
				return false;
			}
		}
		return true;
	}

	protected boolean dynGroupLink(CobolVar src, int srcCurIdxs[]) {
		if (check(src)) {
			// Both items then share the same MemMan, slot and element array, so a write through
			// one is seen by the other.
			memory = ((PicGAnyLength)src).memory;
			ppos = ((PicGAnyLength)src).ppos;
			memoryArray = ((PicGAnyLength)src).memoryArray;
			curOffset = 0;
			return true;
		}
		return false;
	}
	
	public boolean set (byte [] src, int srcStart, int srcLen, boolean left) {
		// The buffer is resized to exactly the source length, so no padding or justification
		// applies; a linked variable is set like the fixed item, at its offset.
		if (linkedVarLen > 0)
			return super.set (src, srcStart, srcLen, left);
		// The buffer is resized to exactly srcLen bytes, and the data is then copied from offset
		// 0.
		allocMemory(srcLen);
		Factory.myArraycopy (src, srcStart, getMemory (), 0, srcLen);
		return false;
	}

	public void set (PicX px) {
		// A SPACE figurative empties the item; any other value is moved through its string form.
		if (px.getFigurativeType () == -2) {
			setSpace ();
		} else {
			set (px.toString (), false);
		}
	}
	public void set (PicGAnyLength px) {
		byte [] src = px.getMemory();
		set (src, 0, src.length, false);
	}

	public CobolVar moveTo (PicX dest) {
		dest.set (toString ());
		return this;
	}

	public int getLength () {
		// getMemory never returns null, so no null check is needed here.
		return getLen() / 2;
	}

	public boolean stringByte (CobolVar [] src, CobolVar [] delims, boolean [] alldelims, NumericVar pointer) {

		// The variant without the flag runs STRING with isAnsi85 set to true.
		return super.string (src, delims, alldelims, pointer, true);
	}

	public boolean stringByte (CobolVar [] src, CobolVar [] delims, boolean [] alldelims, NumericVar pointer, boolean isAnsi85) {

		return super.string (src, delims, alldelims, pointer, isAnsi85);
	}

	protected void updateEnd () {
		if (linkedVarLen == 0) {
			curOffset = 0;
		}

	}


	public void setSize (int size) {
		// The size is in characters, so size 3 allocates 6 bytes, and a negative size gives 0.
		// PicG's setSpace fills them with fill pairs, because this class's override would empty
		// the item instead.
		allocMemory (Math.max (0, size) * 2);
		super.setSpace ();
	}

	public boolean setUsingMaxLen (byte [] src) {
		allocMemory (src.length);
		// After the allocation, getLen equals src.length, unless the item is linked.
		return set (src, 0, src.length, getLen (), true);
	}

	protected PicG subG (int start) {
		int len = getLength ();
		int subLen = len - start + 1;
		// A start past the end grows the buffer to start characters and returns an empty item. For
		// example, 5 characters with start 8 grows to 8 characters.
		if (subLen <= 0) {
			if (start > len) {
				increaseMemory (start);
				return new PicG (new byte [0], 0, 0, null, null, name
							   , isDecPointComma, isJustified);
			} else {
				return super.subG (start, 1);
			}
		} else {
			return super.subG (start, subLen);
		}
	}

	protected int checkSubLen (int start, int subLen, int len) {
		// The end position is start+subLen-1, or just start when a zero length means "to the end".
		// For example, 4 characters with start 3 and subLen 5 needs 7, so the buffer grows to 14
		// bytes and 7 is returned.
		int newLen = ((subLen <= 0) && substr0lenAll)
			? start
			: start + Math.max (1, subLen) - 1;
		if (newLen > len) {
			increaseMemory (newLen);
			return newLen;
		}
		return len;
	}


	private void increaseMemory (int newLen) {
		// The old buffer is saved before reallocation replaces it. The new one is filled with fill
		// pairs first, so copying the old bytes into its front keeps the content and pads only the
		// new tail.
		byte [] mem = getMemory ();
		allocMemory (newLen * 2);
		super.setSpace ();

		byte [] newMem = getMemory ();
		Factory.myArraycopy (mem, 0, newMem, 0, mem.length);
	}

}
