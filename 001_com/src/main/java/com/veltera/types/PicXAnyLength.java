/*
 * Implements an alphanumeric variable whose length follows what is stored in it: most setters
 * first call allocMemory with the incoming length and then let the fixed-length parent copy the
 * bytes. A scalar keeps its bytes in a slot of the shared memory manager, numbered by ppos. A
 * table instead holds one MemMan per element plus a spare one, and index selects the element.
 * Linking to a variable of another type fixes the length through linkedVarLen and turns
 * reallocation off. Substring access past the end grows the storage, pads it via super.setSpace
 * and keeps the existing bytes.
 */
package com.veltera.types;

import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IPicAnyLength;
import com.veltera.rts.VelteraRuntimeException;

public class PicXAnyLength extends PicX implements IPicAnyLength {

	private static final long serialVersionUID = 123L;
	/**
	 * Holds one MemMan per table element plus an overflow slot; it is null when there are no
	 * dimensions, and then the inherited memory and ppos are used.
	 */
	private MemMan[] memoryArray;
	/**
	 * Zero-based, row-major element position that selects the memoryArray entry.
	 */
	private int index;
	/**
	 * Is -1 when no slot of its own has been reserved: root constructor, copies, or links to other
	 * types.
	 */
	private int ppos;

	/**
	 * While nonzero, allocMemory does nothing and getLen reports this fixed length.
	 */
	private int linkedVarLen;

	public PicXAnyLength(byte[] initial, int offset, int len, int[] dimSize, int[] dim, String name, boolean pComma, boolean isJust) {
		super(new byte[0], offset, 0, dimSize, dim, name, pComma, isJust);
		init();
		ppos = -1;
	}

	public PicXAnyLength(CobolVar parent, int offset, int len, int[] dimSize, int[] dim, String name, boolean pComma, boolean isJust) {
		super(parent, offset, 0, dimSize, dim, name, pComma, isJust);
		init();
		// init may already have built memoryArray, so only a scalar child reserves a dynamic slot
		// in the parent's memory.
		if (memoryArray == null) {
			ppos = memory.addDynamic();
		} else {
			ppos = -1;
		}
	}

	private void init() {
		curOffset = 0;
		if (getParent() != null) {
			getParent().addDynamicVar(this);
		}

		if (dimensions != null && dimensions.length > 0 && dimensions[0] > 0) {
			int totSize = 1;
			for (int i = 0; i < dimensions.length; i++) {
				totSize *= dimensions[i];
			}
			// For dimensions {3,4} this gives 12 element slots plus one, so memoryArray has 13
			// entries and entry 12 is the overflow slot.
			totSize++; /* extra slot used for out-of-range indexes */
			memoryArray = new MemMan[totSize];
			for (int i = 0; i < totSize; i++) {
				memoryArray[i] = new MemMan(new byte[0]);
			}
		}
	}

	@Override
	protected void set( PicX src) {
		// For an unlinked variable, setSpace shrinks storage to zero bytes rather than filling it.
		if ( src.getFigurativeType() == -2) {
			setSpace();
		} else {
			super.set( src);
		}
	}

	@Override
	public CobolVar link(CobolVar otherCv) {
		// Copying ppos makes both any-length variables read and write the same slot.
		if (otherCv instanceof PicXAnyLength) {
			PicXAnyLength picXAnyLen = (PicXAnyLength) otherCv;
			/* use its memory */
			ppos = picXAnyLen.ppos;
			linkedVarLen = 0;
		} else {
			ppos = -1;
			linkedVarLen = otherCv != null ? otherCv.getMaxLength() : 0;
		}
		super.link(otherCv);
		return this;
	}

	@Override
	MemMan getMemMan() {
		if (memoryArray == null) {
			return memory;
		} else {
			return memoryArray[index];
		}
	}

	@Override
	public byte[] getMemory() {
		byte[] ret = intGetMemory();

		// A slot with no allocation yields null, which isNull reports, while getMemory callers see
		// an empty array.
		if (ret == null) {
			ret = new byte[0];
		}

		return ret;
	}

	private byte[] intGetMemory() {
		byte[] ret;
		if (memoryArray == null) {
			ret = memory.getMemory( ppos);
		} else {
			ret = memoryArray[index].getMemory();
		}
		return ret;
	}

	@Override
	public boolean isNull() {
		return intGetMemory() == null;
	}

	@Override
	public void allocMemory( int len) {
		if (linkedVarLen == 0) {
			if (memoryArray == null) {
				memory.allocMemory( ppos, len);
			} else {
				memoryArray[index].allocMemory( ppos, len);
			}
		}
	}

	@Override
	public boolean setUsingMaxLen(byte[] src) {
		allocMemory(src.length);
		return set( src, 0, src.length, getLen(), true);
	}

	@Override
	int getLen() {
		// An unlinked variable's length is simply its current allocation size.
		return linkedVarLen > 0 ? linkedVarLen : getMemory().length;
	}

	@Override
	public void setSpace() {
		if (linkedVarLen > 0) {
			super.setSpace();
		} else {
			allocMemory(0);
		}
	}

	@Override
	public CobolVar intCopy() {
		PicXAnyLength newCv = (PicXAnyLength) super.intCopy();
		// The copy drops the original's slot number.
		newCv.ppos = -1;
		return newCv;
	}

	@Override
	public ICobolVar intIAt( int idx) {
		return intAt( idx);
	}

	@Override
	public CobolVar intAt( int idx) {
		return intAt( new int[] {idx});
	}

	@Override
	public ICobolVar intIAt( int[] idx) {
		return intAt( idx);
	}

	@Override
	public CobolVar intAt( int[] idx) {
		if (inDynamicTable) {
			return intDyAt( idx);
		}
		PicXAnyLength result;
		if (dimensions == null || dimensions.length != idx.length) {
			throw new VelteraRuntimeException(1, name);
		}
		try {
			result = (PicXAnyLength) this.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e);
			result = this;
		}
		int ix = 0;
		int glob = 1;
		// For dimensions {3,4} and idx {2,3}: i=1 adds 2*1, giving ix=2 and glob=4; i=0 adds 1*4,
		// giving ix=6.
		for (int i = idx.length - 1; i >= 0; i--) {
			ix += ((idx[i] - 1) * glob);
			glob *= dimensions[i];
		}
		result.index = ix;

		// The last entry is reserved, so it counts as out of range here.
		if (ix < 0 || ix >= memoryArray.length - 1) {
			if (arrayCheck == 1) {
				throw new VelteraRuntimeException(1, name);
			} else if (arrayCheck == -1) {
				Factory.log( getMsgIndexOutOfBound(idx));
			}
			result.index = memoryArray.length-1;
		}
		return result;
	}

	@Override
	public CobolVar intAtNC( int idx) {
		return intAtNC( new int[] {idx});
	}

	@Override
	public CobolVar intAtNC( int idx[]) {
		if (inDynamicTable) return intDyAt( idx);
		// Unlike intAt, this changes the receiver's own index and returns it instead of a clone.
		PicXAnyLength result = this;
		if (dimensions == null || dimensions.length != idx.length) {
			throw new VelteraRuntimeException(1, name);
		}
		int ix = 0;
		int glob = 1;
		for (int i = idx.length - 1; i >= 0; i--) {
			ix += ((idx[i] - 1) * glob);
			glob *= dimensions[i];
		}
		result.index = ix;
		if (ix < 0 || ix >= memoryArray.length - 1) {
			if (arrayCheck == 1) {
				throw new VelteraRuntimeException(1, name);
			} else if (arrayCheck == -1) {
				Factory.log( getMsgIndexOutOfBound(idx));
			}
			result.index = memoryArray.length-1;
		}
		return result;
	}

	/**
	 * Returns true only when src is also any-length with the same number of dimensions and the
	 * same size in each.
	 */
	private boolean check(CobolVar src) {
		if (src instanceof PicXAnyLength) {
			PicXAnyLength s = (PicXAnyLength) src;
			if (dimensions != null) {
				if (s.dimensions == null) {
					return false;
				} else {
					if (dimensions.length != s.dimensions.length) {
						return false;
					} else {
						for (int i = 0; i < dimensions.length; i++) {
							if (dimensions[i] != s.dimensions[i]) {
								return false;
							}
						}
					}
				}
			} else {
				if (s.dimensions != null) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean dynGroupLink(CobolVar otherCv, int[] idx) {
		if (check(otherCv)) {
			// Adopts the other variable's storage wholesale, so writes through either are seen by
			// both.
			memory = ((PicXAnyLength) otherCv).memory;
			ppos = ((PicXAnyLength) otherCv).ppos;
			memoryArray = ((PicXAnyLength) otherCv).memoryArray;
			curOffset = 0;
			super.dynGroupLink(otherCv, idx);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean stringByte(CobolVar[] source, CobolVar[] delimiters, boolean[] trailing, NumericVar pointer) {
		return super.string(source, delimiters, trailing, pointer, true);
	}

	@Override
	public boolean stringByte(CobolVar[] source, CobolVar[] delimiters, boolean[] trailing, NumericVar pointer,
	                          boolean isAnsi85) {
		return super.string(source, delimiters, trailing, pointer, isAnsi85);
	}

	@Override
	public PicX set(CobolVar b) {
		// Resizing first lets moveTo see a target exactly as long as the source.
		allocMemory(b.getLen());
		b.moveTo(this);
		return this;
	}

	@Override
	public boolean set(byte[] s, int start, int len, boolean setSp) {
		allocMemory(len);
		return super.set(s, start, len, setSp);
	}

	@Override
	public void setZero() {
		// One byte is enough room for the zero written by super.setZero.
		allocMemory(1);
		super.setZero();
	}

	@Override
	protected void updateEnd() {
		if (linkedVarLen == 0) {
			curOffset = 0;
		}
	}

	@Override
	public void setSize(int len) {
		// Negative sizes are clamped to an empty allocation.
		allocMemory(Math.max(0, len));
		super.setSpace();
	}

	@Override
	public PicX sub(int start) {
		int len = getLen();
		// With len 5 and start 7, subLen is -1, storage grows to 7 bytes and an empty PicX is
		// returned; with start 3, subLen is 3 and sub(3,3) is used.
		int subLen = len - start + 1;
		if (subLen <= 0) {
			if (start > len) {
				increaseMemory(start);
				return new PicX("");
			} else {
				return this.sub( start, 1);
			}
		} else {
			return this.sub( start, subLen);
		}
	}

	private void increaseMemory( int newLen) {
		// Saves the old bytes, reallocates, fills with super.setSpace, then copies the old bytes
		// back over the start.
		byte[] mem = getMemory();
		allocMemory(newLen);
		super.setSpace();
		byte[] tmp = getMemory();
		Factory.myArraycopy(mem, 0, tmp, 0, mem.length);
	}

	@Override
	protected int checkSubLen( int start, int subLen, int len) {
		// With start 4 and subLen 3, newLen is 6; with subLen 0 and substr0lenAll false, max(1,0)
		// gives newLen 4.
		int newLen = subLen <= 0 && substr0lenAll ? start : start + Math.max(1, subLen) - 1;
		if (newLen > len) {
			increaseMemory( newLen);
			return newLen;
		} else {
			return len;
		}
	}

}
