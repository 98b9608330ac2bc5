/*
 * Repeats a PicN literal's bytes to fill the item it is moved to or compared with. Each operation
 * calls setAll, which sizes pseudoBuffer at two bytes per destination character and points len and
 * end at it. It then runs the inherited PicN logic through the overridden getMemory and finally
 * calls resetAll. The operations are synchronized because they change these instance fields for
 * the length of the call.
 */
package com.veltera.types;

public class LiteralAllN extends PicN {

	/**
	 * Field initializers run after the PicN constructor, so value, len and end capture the
	 * literal's own bytes and length. The len and end declared here shadow the parent's fields.
	 */
	private byte[] value = super.getMemory();
	private byte[] pseudoBuffer;
	private int origLen;
	protected int len = super.getLen(), end = super.getEnd();
	private static final long serialVersionUID = 123L;

	/**
	 * Create LiteralAllN object
	 * @param val String
	 */
	public LiteralAllN(String val) {
		super(val);
		// origLen takes the length that the field initializer set just before this body runs.
		this.origLen = this.len;
	}

	/**
	 * Create LiteralAllN object
	 * @param val byte[]
	 */
	public LiteralAllN(byte[] val) {
		super(val);
		this.origLen = this.len;
	}

	int getLen() {
		return len;
	}

	int getEnd() {
		return end;
	}

	public static LiteralAllN literalAllN(String str) {
		return new LiteralAllN(str);
	}

	public static LiteralAllN literalAllN(byte[] val) {
		return new LiteralAllN(val);
	}

	public byte[] getMemory() {
		if (pseudoBuffer != null) {
			return pseudoBuffer;
		}
		return super.getMemory();
	}

	private void setAll(CobolVar dest) {
		// The buffer is sized in bytes from the destination's character length. For example, 3
		// characters give 6 bytes, so a 4-byte pattern is copied as bytes 0-3 followed by bytes
		// 0-1.
		len = dest.getLength() * 2;
		end = len;
		pseudoBuffer = new byte[len];
		if (pseudoBuffer.length < value.length) {
			for (int i = 0; i < pseudoBuffer.length; i++) {
				pseudoBuffer[i] = value[i];
			}
		} else {
			// The pattern is repeated cyclically, and it is cut off when it is longer than the
			// buffer.
			for (int i = 0; i < pseudoBuffer.length; i++) {
				pseudoBuffer[i] = value[i % value.length];
			}
		}
	}

	/**
	 * Restores the literal's own length; every caller of setAll runs this before returning.
	 */
	private synchronized void resetAll() {
		pseudoBuffer = null;
		len = origLen;
		end = len;
	}

	public synchronized CobolVar moveTo(CobolVar dest) {
		setAll(dest);
		super.moveTo(dest);
		resetAll();
		return this;
	}

	public synchronized CobolVar moveToDepOnGroupItem(CobolVar dest) {
		setAll(dest);
		super.moveToDepOnGroupItem(dest);
		resetAll();
		return this;
	}

	public synchronized CobolVar moveTo(NumericVar dest) {
		setAll(dest);
		super.moveTo(dest);
		resetAll();
		return this;
	}

	public synchronized CobolVar moveTo(PicX dest) {
		setAll(dest);
		super.moveTo(dest);
		resetAll();
		return this;
	}

	public synchronized CobolVar moveTo(PicN dest) {
		setAll(dest);
		super.moveTo(dest);
		resetAll();
		return this;
	}

	public synchronized int compareTo(PicX cfrt) {
		// check anylength field
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;

		setAll(cfrt);
		int Return = super.compareTo(cfrt);
		resetAll();
		return Return;
	}

	/**
	 * An empty any-length field compares lower than the literal, and the pattern is not expanded
	 * in that case.
	 */
	public synchronized int compareTo(CobolVar cfrt) {
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;

		setAll(cfrt);
		int Return = super.compareTo(cfrt);
		resetAll();
		return Return;
	}

	/**
	 * Numeric comparisons skip the empty any-length check that the other overloads make.
	 */
	public synchronized int compareTo(NumericVar cfrt) {
		setAll(cfrt);
		int Return = super.compareTo(cfrt);
		resetAll();
		return Return;
	}

	public synchronized int compareTo(PicN cfrt) {
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;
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

		setAll(cfrt);
		int Return = super.compareTo(cfrt, collSeq);
		resetAll();
		return Return;
	}

	public synchronized int compareTo(CobolVar cfrt, int[] collSeq) {
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;

		setAll(cfrt);
		int Return = super.compareTo(cfrt, collSeq);
		resetAll();
		return Return;
	}

	public synchronized int compareTo(NumericVar cfrt, int[] collSeq) {
		setAll(cfrt);
		int Return = super.compareTo(cfrt, collSeq);
		resetAll();
		return Return;
	}

	public synchronized int compareTo(PicN cfrt, int[] collSeq) {
		if (cfrt instanceof com.veltera.rts.IPicAnyLength
				&& cfrt.getLength() == 0)
			return 1;
		setAll(cfrt);
		int Return = super.compareTo(cfrt, collSeq);
		resetAll();
		return Return;
	}

	public boolean isAll() {
		return true;
	}
}
