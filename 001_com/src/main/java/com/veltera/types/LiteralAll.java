/*
 * A literal whose bytes repeat to fill whatever item it is moved to or compared with, built on
 * PicX. Each move or comparison first calls setAll, which fills pseudoBuffer with the pattern
 * repeated to the receiver's length and points len and end at it. The inherited PicX code then
 * reads that buffer through the overridden getMemory, and resetAll restores the literal's own
 * length. These steps change shared instance fields, so the public operations are synchronized and
 * each one calls resetAll before it returns.
 */
package com.veltera.types;

import com.veltera.rts.VelteraRuntimeException;

import java.io.UnsupportedEncodingException;

public class LiteralAll extends PicX {

	private static final long serialVersionUID = 123L;

	private byte[] bValue, pseudoBuffer;

	private String sValue;

	private int origLen;
	
	/**
	 * Stays -1 unless the literal is one byte long, in which case it holds that byte's unsigned
	 * value (0..255); getFigurativeType returns it.
	 */
	private int figType = -1;

	/**
	 * These shadow the PicX length fields. They hold the literal's own length, except between
	 * setAll and resetAll, when they hold the receiver's length.
	 */
	protected int len, end;

	/**
	 * Create LiteralAll object
	 * @param val STRING
	 */
	public LiteralAll(String val) {
		super(val);
		sValue = val;
		len = super.getLen();
		end = super.getEnd();
		this.origLen = this.len;
		if (this.origLen == 1)
			figType = getMemory()[0] & 0xFF;
	}
	/**
	 * Create LiteralAll object
	 * @param val byte[]
	 */
	public LiteralAll(byte[] val) {
		super(val);
		bValue = val;
		len = val.length;
		end = val.length;
		this.origLen = this.len;
		if (this.origLen == 1)
			figType = val[0] & 0xFF;
	}

	/**
	 * Encodes with CobolVar.encoding; an unsupported charset is rethrown as an unchecked runtime
	 * exception.
	 */
	private static byte[] myGetBytes(String s) {
		try {
			return s.getBytes(CobolVar.encoding);
		} catch (UnsupportedEncodingException e) {
			throw new VelteraRuntimeException(e);
		}
	}

	int getLen() {
		return len;
	}

	int getEnd() {
		return end;
	}

	public static LiteralAll literalAll(String str) {
		return new LiteralAll(str);
	}

	/**
	 * While a move or comparison is running, this returns the expanded buffer, so inherited code
	 * sees the repeated pattern instead of the bare literal.
	 */
	public byte[] getMemory() {
		if (pseudoBuffer != null) {
			return pseudoBuffer;
		}
		return super.getMemory();
	}

	private void setAll(NumericVar dest) {
		// Numeric receivers are sized by digit count: 5 integer and 2 decimal digits expand the
		// pattern to 7 bytes.
		len = dest.intLen + dest.decLen;
		_setAll(dest);
	}

	private void setAll(CobolVar dest) {
		len = dest.getLen();
		_setAll(dest);
	}

	private void _setAll(CobolVar dest) {
		end = len;
		pseudoBuffer = new byte[len];
		// Bytes are converted on first use and then cached. For a PicN receiver the string goes
		// through PicN.stringToByte into a buffer of two bytes per character.
		if (bValue == null) {
			if (dest instanceof PicN) {
				bValue = PicN.stringToByte(
						sValue,
						new byte[sValue.length() * 2]);
			} else {
				bValue = myGetBytes(sValue);
			}
		}
		// The pattern is cut off when it is longer than the receiver and repeated otherwise:
		// pattern "AB" into 5 bytes gives "ABABA".
		if (pseudoBuffer.length < bValue.length) {
			for (int i = 0; i < pseudoBuffer.length; i++) {
				pseudoBuffer[i] = bValue[i];
			}
		} else {
			for (int i = 0; i < pseudoBuffer.length; i++) {
				pseudoBuffer[i] = bValue[i % bValue.length];
			}
		}
	}

	/**
	 * Must follow every setAll, so that later length queries and getMemory see the literal again.
	 */
	private synchronized void resetAll() {
		pseudoBuffer = null;
		len = origLen;
		end = len;
	}

	public synchronized CobolVar moveToDepOnGroupItem(CobolVar dest) {
		if (bValue == null) {
			bValue = myGetBytes(sValue);
		}
		setAll(dest);
		super.moveToDepOnGroupItem(dest);
		resetAll();
		return this;
	}

	public synchronized CobolVar moveTo(PicN dest) {
		// A national receiver takes the literal's characters, two bytes each.
		if (sValue != null) {
			LiteralAllN.literalAllN(sValue).moveTo(dest);
			return this;
		}
		return moveTo((CobolVar) dest);
	}

	public synchronized CobolVar moveTo(CobolVar dest) {
		// The first call goes through PicX.moveTo. Once bValue is cached, later calls copy the
		// expanded buffer straight into the receiver with dest.set.
		if (bValue == null) {
			bValue = myGetBytes(sValue);
			setAll(dest);
			super.moveTo(dest);
		} else {
			setAll(dest);
			dest.set(pseudoBuffer);
		}
		resetAll();
		return this;
	}

	public synchronized CobolVar moveTo(PicG dest) {
		if (bValue == null) {
			bValue = myGetBytes(sValue);
		}
		setAll(dest);
		super.moveTo(dest);
		resetAll();
		return this;
	}

	public synchronized CobolVar moveTo(NumericVar dest) {
		if (bValue == null) {
			bValue = myGetBytes(sValue);
		}
		setAll(dest);
		super.moveTo(dest);
		resetAll();
		return this;
	}

	public synchronized CobolVar moveTo(PicX dest) {
		if (bValue == null) {
			bValue = myGetBytes(sValue);
		}
		setAll(dest);
		super.moveTo(dest);
		resetAll();
		return this;
	}

	public synchronized int compareTo(PicG cfrt, int[] cs) {
		return compareTo(cfrt);
	}

	public synchronized int compareTo(PicG cfrt) {
		// An empty any-length field compares lower than the literal.
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;
		setAll(cfrt);
		// The group compares itself against the expanded literal, and the result is negated so
		// that it is expressed from the literal's side.
		int Return = -cfrt.compareTo((CobolVar) this);
		resetAll();
		return Return;
	}

	public synchronized int compareTo(PicX cfrt) {
		// check anylength field
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;

		// No expansion happens here; the static helper repeats the pattern itself.
		return compareTo(this, cfrt);
	}

	public synchronized int compareTo(CobolVar cfrt) {
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;
		return compareTo(this, cfrt);
	}

	public synchronized int compareTo(NumericVar cfrt) {
		setAll(cfrt);
		int Return = super.compareTo(cfrt);
		resetAll();
		return Return;
	}

	public synchronized int compareTo(PicX cfrt, int[] collSeq) {
		// check anylength field
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;

		return compareTo(this, cfrt, collSeq);
	}

	public synchronized int compareTo(CobolVar cfrt, int[] collSeq) {
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;
		return compareTo(this, cfrt, collSeq);
	}

	public synchronized int compareTo(NumericVar cfrt, int[] collSeq) {
		setAll(cfrt);
		int Return = super.compareTo(cfrt, collSeq);
		resetAll();
		return Return;
	}

	/**
	 * Walks v2 once and restarts v1 at its offset each time v1 runs out, so v1's bytes act as a
	 * repeating pattern. Example: literal "AB" against "ABAC" matches A and B, matches A again,
	 * then returns 'B'-'C' = -1. Bytes are cast to char, so a negative byte becomes a value of
	 * 0xFF80 or more and ranks above every non-negative byte.
	 */
	static final int compareTo(CobolVar v1, CobolVar v2) {
		int off1 = v1.getOffset();
		int off2 = v2.getOffset();
		int end1 = off1 + v1.getLen();
		int end2 = off2 + v2.getLen();
		byte[] mem1 = v1.getMemory(), mem2 = v2.getMemory();
		int pos1, pos2;
		for (pos2 = off2; pos2 < end2;) {
			for (pos1 = off1; pos1 < end1 && pos2 < end2; pos1++, pos2++) {
				if (mem1[pos1] != mem2[pos2]) {
					return (char) mem1[pos1] - (char) mem2[pos2];
				}
			}
		}
		return 0;
	}

	/**
	 * Uses the same walk, but ranks each byte through collSeq at its unsigned value and returns
	 * the difference of the two ranks.
	 */
	static final int compareTo(CobolVar v1, CobolVar v2, int[] collSeq) {
		int off1 = v1.getOffset();
		int off2 = v2.getOffset();
		int end1 = off1 + v1.getLen();
		int end2 = off2 + v2.getLen();
		byte[] mem1 = v1.getMemory(), mem2 = v2.getMemory();
		int pos1, pos2;
		for (pos2 = off2; pos2 < end2;) {
			for (pos1 = off1; pos1 < end1 && pos2 < end2; pos1++, pos2++) {
				if (collSeq[mem1[pos1] & 0xFF] != collSeq[mem2[pos2] & 0xFF]) {
					return collSeq[mem1[pos1] & 0xFF]
							- collSeq[mem2[pos2] & 0xFF];
				}
			}
		}
		return 0;
	}

	public boolean isAll() {
		return true;
	}
	protected int getFigurativeType() {
		return figType;
	}
}
