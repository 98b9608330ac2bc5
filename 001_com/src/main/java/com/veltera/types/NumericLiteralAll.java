/*
 * Represents a numeric literal used with ALL semantics, keeping its decimal digits in a byte
 * buffer. Before a move into, or comparison with, a PicN or general variable, setAll rebuilds that
 * buffer by repeating the digits to the target's length. For PicN it writes each digit as a zero
 * byte plus the digit byte. After the operation, resetAll restores the plain digit string. The
 * buffer, len, end and the national flag are shared state, so every operation that touches them is
 * synchronized.
 */
package com.veltera.types;

import com.veltera.rts.IPicAnyLength;

import java.io.UnsupportedEncodingException;

public class NumericLiteralAll extends PicBinary {
	private byte pseudoBuffer[];
	/**
	 * Field initialisers run after the superclass constructor, so this captures the length that
	 * the superclass set up.
	 */
	private int origLen = super.getLen();
	private boolean national;

	private static final long serialVersionUID = 123L;

	public NumericLiteralAll(long lit, int nInt, int nDec, boolean pComma) {
		super(lit, 8, true, nInt, nDec, pComma);
		resetAll();
	}

	public static NumericLiteralAll numericLiteralAll(long lit, int nInt,
			int nDec, boolean pComma)
	{
		return new NumericLiteralAll(lit, nInt, nDec, pComma);
	}

	public byte[] getMemory() {
		return pseudoBuffer;
	}

	/**
	 * Produces the decimal text of l as bytes, with a leading '-' when l is negative. National
	 * mode narrows each char to one byte; otherwise it uses the field encoding and falls back to
	 * the platform default if that encoding is unsupported.
	 */
	private byte[] longToBytes(long l) {
		byte[] Return;
		String s = Long.toString(l);
		if (national) {
			char[] c = s.toCharArray();
			Return = new byte[c.length];
			for (int i = 0; i < Return.length; i++) {
				Return[i] = (byte) c[i];
			}
		} else {
			try {
				Return = s.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				Return = s.getBytes();
			}
		}
		return Return;
	}

	// national layout: every digit takes two bytes, the high one zero
	private void setAll(PicN dest) {
		national = true;
		byte[] value = longToBytes(getLong());
		len = dest.getLen();
		end = len;
		pseudoBuffer = new byte[len];
		if (pseudoBuffer.length < value.length) {
			for (int i = 0, j = 0; i < pseudoBuffer.length;) {
				pseudoBuffer[i++] = 0;
				pseudoBuffer[i++] = value[j++];
			}
		} else {
			// Digits repeat cyclically in pairs: for the value 12 and a length of 6, the buffer
			// becomes 0,'1',0,'2',0,'1'.
			for (int i = 0, j = 0; i < pseudoBuffer.length;) {
				pseudoBuffer[i++] = 0;
				pseudoBuffer[i++] = value[j % value.length];
				j++;
			}
		}
		// The pairs above are big-endian; little-endian national data has each pair swapped.
		UTFEndian.noo().swapByteArray(pseudoBuffer);
	}

	private void setAll(CobolVar dest) {
		byte[] value = longToBytes(getLong());
		len = dest.getLen();
		end = len;
		pseudoBuffer = new byte[len];
		// A destination shorter than the digit string keeps only the leading digits.
		if (pseudoBuffer.length < value.length) {
			for (int i = 0; i < pseudoBuffer.length; i++) {
				pseudoBuffer[i] = value[i];
			}
		} else {
			// Digits repeat cyclically: 123 into a length of 7 gives "1231231".
			for (int i = 0; i < pseudoBuffer.length; i++) {
				pseudoBuffer[i] = value[i % value.length];
			}
		}
	}

	int getLen() {
		return len;
	}

	int getEnd() {
		return end;
	}

	/**
	 * Returns to the default non-national state, where the buffer holds the digits exactly once
	 * and len and end match that length. Each operation calls it so the next one starts from this
	 * state.
	 */
	private synchronized void resetAll() {
		len = origLen;
		national = false;
		pseudoBuffer = longToBytes(num().longValue());
		len = pseudoBuffer.length;
		end = len;
	}

	/**
	 * Sizes the buffer to the destination, copies it in, then restores the default state. The
	 * shared buffer is only valid between these two steps.
	 */
	public synchronized CobolVar moveTo(PicN dest) {
		setAll(dest);
		dest.set(pseudoBuffer, 0, pseudoBuffer.length, true);
		resetAll();
		return this;
	}

	public synchronized CobolVar moveTo(PicX dest) {
		setAll(dest);
		dest.set(pseudoBuffer, 0, pseudoBuffer.length, true);
		resetAll();
		return this;
	}

	/**
	 * Numeric destinations receive the value through the superclass, with no digit repetition.
	 */
	public synchronized CobolVar moveTo(NumericVar dest) {
		return super.moveTo(dest);
	}

	public synchronized CobolVar moveTo(CobolVar dest) {
		setAll(dest);
		dest.set(pseudoBuffer, 0, pseudoBuffer.length, true);
		resetAll();
		return this;
	}

	public synchronized CobolVar moveToDepOnGroupItem(CobolVar dest) {
		setAll(dest);
		super.moveToDepOnGroupItem(dest);
		resetAll();
		return this;
	}

	public synchronized int compareTo(PicN cfrt) {
		// An any-length operand of zero length always ranks below this literal.
		if (cfrt instanceof IPicAnyLength && cfrt.getLength() == 0) {
			return 1;
		}
		setAll(cfrt);
		int Return = super.compareTo(cfrt);
		resetAll();
		return Return;
	}

	public synchronized int compareTo(PicX cfrt) {
		if (cfrt instanceof IPicAnyLength && cfrt.getLength() == 0) {
			return 1;
		}
		return LiteralAll.compareTo(this, cfrt);
	}

	public synchronized int compareTo(CobolVar cfrt) {
		if (cfrt instanceof IPicAnyLength && cfrt.getLength() == 0) {
			return 1;
		}
		return LiteralAll.compareTo(this, cfrt);
	}

	public synchronized int compareTo(PicN cfrt, int collSeq[])
    {
        if (cfrt instanceof IPicAnyLength && cfrt.getLength() == 0) {
            return 1;
        }
        setAll(cfrt);
        int Return = super.compareTo(cfrt, collSeq);
        resetAll();
        return Return;
    }
    
    public synchronized int compareTo(PicX cfrt, int collSeq[])
    {
        if (cfrt instanceof IPicAnyLength && cfrt.getLength() == 0) {
            return 1;
        }
        return LiteralAll.compareTo(this, cfrt, collSeq);
    }  

        public synchronized int compareTo(CobolVar cfrt, int collSeq[]) {
		if (cfrt instanceof IPicAnyLength && cfrt.getLength() == 0) {
			return 1;
		}
		return LiteralAll.compareTo(this, cfrt, collSeq);
	}

	public String toString() {
		return toString(isDecPointComma);
	}

	public String toString(boolean decPointComma) {
		String Return;
		byte mem[] = getMemory();
		// In national mode the buffer bytes are read back as characters, and a '.' becomes ','
		// when a decimal comma is requested.
		if (national) {
			Return = new String(PicN.byteToChar(mem, 0, mem.length));
			if (decPointComma)
				Return = Return.replace('.', ',');
		} else {
			Return = super.toString(decPointComma);
		}
		return Return;
	}
	
	public byte[] getBytes() { return pseudoBuffer;	}

	public CobolNum num() {	return theValue; }

	public boolean isAll() { return true; }
}
