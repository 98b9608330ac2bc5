/*
 * Implements a fixed-length field of double-byte characters stored as byte pairs in a shared
 * memory array, where one character position is two bytes. Comparisons walk the bytes directly,
 * padding the shorter side with Dbcs.fillBA pairs. Figurative constants are handled by filling
 * with the matching Dbcs pair rather than single bytes. Moves either fill, delegate to the
 * source's moveTo, or copy bytes with truncation or fill-pair padding. Substrings convert
 * character positions to byte offsets and return a new PicG over the same memory array.
 */
package com.veltera.types;

import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IPicG;
import com.veltera.rts.VelteraRuntimeException;

public class PicG extends PicX implements IPicG {
	
	public PicG (byte [] mem, int start, int len
		, int [] dimSize, int[] dim
		, String name, boolean dComma, boolean justified) {
		super (mem, start, len, dimSize, dim, name, dComma, justified);
	}

	public PicG (CobolVar parent, int start, int len
		, int [] dimSize, int[] dim
		, String name, boolean dComma, boolean justified) {
		super (parent, start, len, dimSize, dim, name, dComma, justified);
	}


	PicG (MemMan m, int start, int len, boolean dComma) {
		super (m, start, len, dComma);
	}


	public int compareTo (LiteralAll cfrt) {
		return -cfrt.compareTo (this);
	}

	public int compareTo (NumericLiteralAll cfrt) {
		return -cfrt.compareTo (this);
	}

	/**
	 * Compares this item against an endless repetition of the two-byte pattern b, checking each
	 * byte pair in turn; it returns the first byte difference, or 0 when every pair matches.
	 */
	private int compareToAll (byte [] b) {
		byte [] mem = getMemory ();
		int offs = getOffset ();
		int end = offs + getLen ();

		for (int i = offs; i < end; ++i) {
			if (i == (end - 1)) {
				return -(char) b [0];
			} else if (mem [i] != b [0]) {
				return ((char) mem [i] - (char) b [0]);
			}
			++i;
			if (mem [i] != b [1]) {
				return ((char) mem [i] - (char) b [1]);
			}
		}
		return 0;
	}
	public int compareTo (CobolVar val) {
		// -4 = QUOTE, -3 = ZERO, -2 = SPACE
		switch (val.getFigurativeType ()) {
		case -4:
			return compareToAll (Dbcs.quoteBA);
		case -3:
			return compareToAll (Dbcs.zeroBA);
		case -2:
			return compareToAll (Dbcs.fillBA);
		default:
		}

		// Bytes are compared as char after sign extension, so bytes 0x80 to 0xFF rank above 0x00
		// to 0x7F. For example, 0x90 becomes 0xFF90 and sorts after 0x41.
		byte [] val_mem = val.getMemory ();

		int val_len = val.getLen ();

		int c2 = val.getOffset ();

		int len = getLen ();

		int minLen = (len < val_len) ? len : val_len;

		int c1 = getOffset ();
		byte [] mem = getMemory ();

		int i = 0;
		while (i < minLen) {
			if (mem [c1] != val_mem [c2]) {
				return ((char) mem [c1] - (char) val_mem [c2]);
			}
			++i;++c1;++c2;
		}
		// The longer side's remaining bytes are compared pair by pair against Dbcs.fillBA. For
		// example, with len 4 and val_len 6, bytes 4 and 5 of val are checked against the fill
		// pair. With val_len 5, the lone byte 4 ends the loop by returning its negated value.
		if (len < val_len) {
			while (i < val_len) {
				if (i == (val_len - 1)) {
					return -(char) val_mem [c2];
				} else if (Dbcs.fillBA [0] != val_mem [c2]) {
					return ((char) Dbcs.fillBA [0] - (char) val_mem [c2]);
				}
				++i;++c2;
				if (Dbcs.fillBA [1] != val_mem [c2]) {
					return ((char) Dbcs.fillBA [1] - (char) val_mem [c2]);
				}
				++i;++c2;
			}
		} else {
			while (i < len) {
				if (i == (len - 1)) {
					return -(char) Dbcs.fillBA [0];
				} else if (mem [c1] != Dbcs.fillBA [0]) {
					return ((char) mem [c1] - (char) Dbcs.fillBA [0]);
				}
				++i;++c1;
				if (mem [c1] != Dbcs.fillBA [1]) {
					return ((char) mem [c1] - (char) Dbcs.fillBA [1]);
				}
				++i;++c1;
			}
		}

		return 0;
	}

	public int compareTo (NumericVar nv) {
		// The numeric value is turned into its display string and compared as an alphanumeric item
		// through PicX.
		return super.compareTo (new PicN (nv.basicToString ()));
	}

	public int compareTo (NumericLiteralAll cfrt, int[] collSeq) {
		return -cfrt.compareTo (this, collSeq);
	}
	public int compareTo (CobolVar val, int[] collSeq) {
		// The collating sequence is ignored; the comparison is the plain byte comparison.
		return compareTo (val);
	}
	public int compareTo (NumericVar nv, int[] collSeq) {
		return super.compareTo (new PicN (nv.basicToString ()), collSeq);
	}

	void internalSet (CobolVar cv) {
		switch (cv.getFigurativeType ()) {
		case -4:
			setAll (Dbcs.quoteBA);
			break;
		case -3:
			setAllZero ();
			break;
		case -2:
			setSpace ();
			break;
		default:
			// A non-figurative source decides how to move itself into this item.
			cv.moveTo (this);
		}
	}

	protected void set (PicX px) {
		if (px.getFigurativeType () == -4) {
			setAll (Dbcs.quoteBA);
		} else {
			super.set (px);
		}
	}
	/**
	 * Returns false on every path shown. A final item is left unchanged.
	 */
	public boolean set (byte [] src, int srcStart, int srcLen, boolean left) {
		int end = getEnd ();
		int len = getLen ();
		int diff = len - srcLen;
		if (isFinal) {
			return false;
		}
		// When the source is at least as long, only len bytes are taken: the rightmost ones if
		// justified, the leftmost otherwise. For example, len 4 and srcLen 6 justified copies src
		// bytes 2 to 5.
		if (diff <= 0) {
			if (isJustified) {
				Factory.myArraycopy (src, srcStart - diff, getMemory (), getOffset (), len);		
			} else {
				Factory.myArraycopy (src, srcStart, getMemory (), getOffset (), len);
			}
		} else {
			if (isJustified) {
				// Justified: the data goes to the right end and the leading bytes are padded when
				// left is set. For example, len 6 and srcLen 3 leaves 3 leading bytes, so byte 2
				// gets SPACE and bytes 0 to 1 get one fill pair.
				Factory.myArraycopy (src, srcStart, getMemory (), getOffset () + diff, srcLen);
				if (left) {
					int from = getOffset ();
					int to = end - srcLen;

					byte [] mem = getMemory ();
					// an odd leftover byte cannot hold a double-byte fill character
					if (((to - from) & 0x01) != 0) {
						mem [to - 1] = Factory.SPACE;
						--to;
					}
					Factory.myFill (mem, from, to, Dbcs.fillBA);

				}
			} else {
				Factory.myArraycopy (src, srcStart, getMemory (), getOffset (), srcLen);
				if (left) {
					int from = getOffset () + srcLen;
					int to = end;

					byte [] mem = getMemory ();;
					if (((to - from) & 0x01) != 0) {
						mem [to - 1] = Factory.SPACE;
						--to;
					}
					Factory.myFill (mem, from, to, Dbcs.fillBA);
				}
			}
		}
		return false;
	}
	public void setSpace () {
		setAll (Dbcs.fillBA);
	}
	protected void setAll (byte [] b) {
		Factory.myFill (getMemory (), getOffset (), getEnd (), b);
	}
	public void setAllZero () {
		setAll (Dbcs.zeroBA);
	}

	public int getLength () {
		// The length counts characters, so it is half the byte length.
		return ((getMemory () == null) ? 0 : getLen () / 2);
	}

	public PicX sub (int start, int subLen) {
		return subG (start, subLen);
	}

	public ICobolVar intISub (int start) {
		return subG (start);
	}
	public ICobolVar intISub (int start, int subLen) {
		return subG (start, subLen);
	}

	protected PicG subG (int start) {
		// The length runs from start to the last character, so for 5 characters and start 2 it is
		// 4.
		return subG (start, getLen () / 2 - start + 1);
	}
	protected PicG subG (int start, int subLen) {
		int len = getLength ();
		int newLen = checkSubLen(start, subLen, len);
		if(newLen > 0) {
			len = newLen;
		} else { 
			switch (substringCheck) {
			case -1: 
				Factory.log ("CHECK SUBSTRING: detected index out of bound "+name+"("+start+":"+subLen+") ["+len+"]");
				break;
			case 1:
				throw new VelteraRuntimeException (1, name+"("+start+":"+subLen+") ["+len+"]"); 
			}
		}

		// Start is clamped to 1 only after the bounds check has logged or thrown on the original
		// values.
		if (start < 1) {
			start = 1;
		}

		PicG Return;

		int maxLen = len - (start - 1);

		// An empty item is returned when start lies past the end, or when a zero or negative
		// length is not read as "to the end".
		if (start > len || (subLen <= 0 && !substr0lenAll)) {
			Return = new PicG (new byte [0], 0, 0, null, null, name
							   , isDecPointComma, isJustified);
		} else {
			if (subLen <= 0 || subLen > maxLen) {
				subLen = maxLen;
			}
			int offs = getOffset ();
			// positions are in characters, each taking two bytes
			Return = new PicG (getMemory (), offs + start * 2 - 2, subLen * 2, null, null, name
							   , isDecPointComma, isJustified);
			// For dynamic memory, the substring gets its own MemMan wrapper around the same byte
			// array.
			if (memory.isDynamic ()) {
				Return.memory = new MemMan (getMemory ());
			}
		}
		return Return;
	}

	String myToString (CobolVar delim) {
		// A null delimiter gives null. Figurative delimiters give the single double-byte quote,
		// zero or space character.
		if (delim == null) {
			return null;
		}

		switch (delim.getFigurativeType ()) {
		case -4:
			return String.valueOf ('”');
		case -3:
			return String.valueOf ("０");
		case -2:
			return String.valueOf ("　");
		}

		return super.myToString (delim);
	}

}
