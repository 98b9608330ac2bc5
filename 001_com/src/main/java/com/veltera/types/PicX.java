package com.veltera.types;

import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IPicAnyLength;
import com.veltera.rts.VelteraRuntimeException;

import java.math.BigDecimal;

/**
 * Alphanumeric item (PIC X) and group item: one byte per character in CobolVar.encoding, padded
 * with spaces. It is also the base of the national, DBCS, edited and ALL literal items.
 */
public class PicX extends CobolVar {

	private static final long serialVersionUID = 123L;

	/**
	 * The categories given to initialize for INITIALIZE ... ALL TO VALUE; it is recognized by
	 * identity, never by content.
	 */
	public static final int[] ALL_TO_VALUE = new int[0];

	/**
	 * The value of the item's VALUE clause, which INITIALIZE ... ALL TO VALUE stores again.
	 */
	public CobolVar dynValue;

	/**
	 * A literal: final, so moves into it change nothing.
	 */
	public PicX(String value) {
		super(value);
		isFinal = true;
	}

	/**
	 * A literal over the given bytes (they are not copied): final, so moves into it change
	 * nothing.
	 */
	public PicX(byte[] value) {
		super(value);
		isFinal = true;
	}

	/**
	 * A reference-modified part of another item, over the same memory.
	 */
	PicX(MemMan mem, int offs, int len, boolean pComma) {
		super(mem, offs, len, pComma);
	}

	public PicX(byte[] mem, int offs, int len, int[] dimSize, int[] dim, String name,
			boolean pComma, boolean isJust) {
		super(mem, offs, len, dimSize, dim, name, pComma, isJust);
	}

	public PicX(CobolVar parent, int offs, int len, int[] dimSize, int[] dim, String name,
			boolean pComma, boolean isJust) {
		super(parent, offs, len, dimSize, dim, name, pComma, isJust);
	}

	/**
	 * The length a reference modification (start:subLen) may use: len when the range lies inside
	 * the item, 0 when it does not. Items of any length grow instead.
	 */
	protected int checkSubLen(int start, int subLen, int len) {
		// start + subLen - 1 is the last character. For len 10, (8:3) ends at 10 and passes, while
		// (8:4) ends at 11 and gives 0.
		if ((start < 1) || (subLen < 1) || (start + subLen - 1 > len))
			return 0;
		return len;
	}

	/**
	 * Reference modification (start:subLen), both in characters from 1. Out of range, the
	 * substring check setting logs (-1) or throws (1); otherwise the range is cut to the item.
	 */
	public PicX sub(int start, int subLen) {
		int len = getLen();
		int newLen = checkSubLen(start, subLen, len);
		// On 0, len keeps getLen(), so the range is still cut to the item below.
		if (newLen > 0) {
			len = newLen;
		} else {
			// Any other setting neither logs nor throws, and the access goes on.
			switch (substringCheck) {
			case -1:
				Factory.log("CHECK SUBSTRING: detected index out of bound "
						+ name + "(" + start + ":" + subLen + ") [" + len + "]");
				break;
			case 1:
				throw new VelteraRuntimeException(1,
						name + "(" + start + ":" + subLen + ") [" + len + "]");
			}
		}
		// A start below 1 reads from the first character.
		if (start < 1)
			start = 1;
		int maxLen = len - (start - 1);
		PicX Return;
		// A zero or negative length gives the rest of the item only when substr0lenAll is set. A
		// start past the end always gives an empty literal.
		if (start <= len && ((subLen > 0) || substr0lenAll)) {
			// A length past the end is cut: with len 10, (8:5) gives 3 characters.
			if (subLen > 0 && subLen <= maxLen)
				maxLen = subLen;
			Return = new PicX(getMemMan(), getOffset() + start - 1, maxLen, isDecPointComma);
			// With dynamic memory the part gets a new MemMan made from getMemory().
			if (memory.isDynamic())
				Return.memory = new MemMan(getMemory());
		} else {
			// The empty literal is final, so moves into the result change nothing.
			Return = new PicX("");
		}
		return Return;
	}

	/**
	 * The memory this item's bytes are in.
	 */
	MemMan getMemMan() {
		return memory;
	}

	public int compareTo(NumericVar num) {
		byte[] digits = digitsOf(num);
		return compareTo(digits, 0, digits.length);
	}

	public int compareTo(NumericVar num, int[] collSeq) {
		byte[] digits = digitsOf(num);
		return compareTo(digits, 0, digits.length, collSeq);
	}

	/**
	 * A numeric item compared with an alphanumeric one stands for its digits, without sign or
	 * point, as many as its picture has.
	 */
	private static byte[] digitsOf(NumericVar num) {
		// PIC S9(3)V99 gives 5 digits, with the sign and the point left out.
		int n = num.intLength() + num.scale();
		byte[] digits = new byte[n];
		num.num().toCobolByteArray(digits, n, NumericVar.encoded_digits);
		return digits;
	}

	int internalCompare(ICobolVar value) {
		if (value instanceof NumericVar)
			return compareTo((NumericVar) value);
		if (value instanceof PicN)
			return -((PicN) value).compareTo((CobolVar) this);
		if (value instanceof LiteralAll)
			return compareTo((LiteralAll) value);
		return compareTo((CobolVar) value);
	}

	public CobolVar moveTo(PicX dest) {
		dest.set(this);
		return this;
	}

	public CobolVar moveTo(PicN dest) {
		dest.set(this);
		return this;
	}

	public CobolVar moveTo(PicNumEdit dest) {
		dest.set(this);
		return this;
	}

	/**
	 * An alphanumeric value moved to a numeric item is read as a number.
	 */
	public CobolVar moveTo(NumericVar dest) {
		dest.set(toString());
		return this;
	}

	/**
	 * MOVE src TO this; a national item takes the move meant for national receivers.
	 */
	void internalSet(CobolVar src) {
		// The source picks the move by the receiver's type.
		if (this instanceof PicN)
			src.moveTo((PicN) this);
		else
			src.moveTo(this);
	}

	/**
	 * MOVE src TO this, for an alphanumeric source: its bytes, padded with spaces or cut, and
	 * aligned right when this item is JUSTIFIED.
	 */
	protected void set(PicX src) {
		set(src.getMemory(), src.getOffset(), src.getLen(), true);
	}

	/**
	 * MOVE src TO this.
	 */
	public PicX set(CobolVar src) {
		src.moveTo(this);
		return this;
	}

	public boolean set(String value) {
		return set(value, true);
	}

	/**
	 * Text, bytes and items are moved as they are; a number as its digits; null as spaces; any
	 * other object as its toString.
	 */
	public boolean set(Object value) {
		if (value == null)
			return set("");
		if (value instanceof String)
			return set((String) value);
		if (value instanceof byte[])
			return set((byte[]) value);
		if (value instanceof char[])
			return set((char[]) value, true);
		if (value instanceof CobolVar) {
			internalSet((CobolVar) value);
			return false;
		}
		if (value instanceof Character)
			return set(((Character) value).charValue());
		if (value instanceof Boolean)
			return set(((Boolean) value).booleanValue());
		if ((value instanceof Double) || (value instanceof Float))
			return set(((Number) value).doubleValue());
		// toPlainString writes the digits out with no exponent, and the scale is kept: 1.50 stays
		// "1.50".
		if (value instanceof BigDecimal)
			return set(pointText(((BigDecimal) value).toPlainString()));
		// Any other Number is taken as its longValue, so a fraction is dropped.
		if (value instanceof Number)
			return set(((Number) value).longValue());
		return set(value.toString());
	}

	public boolean set(boolean value) {
		return set(value ? "1" : "0");
	}

	/**
	 * The byte itself, as the first character.
	 */
	public boolean set(byte value) {
		// The byte is stored as it is, not as its decimal digits as the short, int and long
		// overloads are.
		return set(new byte[] {value}, 0, 1, true);
	}

	public boolean set(char value) {
		return set(String.valueOf(value), true);
	}

	public boolean set(short value) {
		return set(Long.toString(value));
	}

	public boolean set(int value) {
		return set(Long.toString(value));
	}

	public boolean set(long value) {
		return set(Long.toString(value));
	}

	public boolean set(float value) {
		return set((double) value);
	}

	public boolean set(double value) {
		// 2.50 gives "2.5". 100.0 gives "100": stripTrailingZeros makes 1E+2, and toPlainString
		// writes it out.
		return set(pointText(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()));
	}

	/**
	 * Number text with the item's decimal point.
	 */
	private String pointText(String text) {
		return isDecPointComma ? text.replace('.', ',') : text;
	}

	/**
	 * The value as a number: the text without leading and trailing spaces, with the item's
	 * decimal point; text that is not a number counts as 0.
	 */
	private BigDecimal numValue() {
		String s = toString().trim();
		// The comma point is turned back into '.' for BigDecimal, so "1,5" reads as 1.5.
		if (isDecPointComma)
			s = s.replace(',', '.');
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			// Blank text counts as 0 too, because trimming leaves "".
			return BigDecimal.ZERO;
		}
	}

	public boolean toboolean() {
		return numValue().signum() != 0;
	}

	/**
	 * The first byte (0 when the item is empty).
	 */
	public byte tobyte() {
		if (getLen() == 0)
			return 0;
		return getMemory()[getOffset()];
	}

	/**
	 * The first character (0 when the item is empty).
	 */
	public char tochar() {
		String s = toString();
		return (s.length() > 0) ? s.charAt(0) : 0;
	}

	public short toshort() {
		// shortValue drops the fraction and keeps the low 16 bits: 70000 gives 4464.
		return numValue().shortValue();
	}

	public int toint() {
		// The fraction is dropped: "12.9" gives 12.
		return numValue().intValue();
	}

	public long tolong() {
		return numValue().longValue();
	}

	public float tofloat() {
		return numValue().floatValue();
	}

	public double todouble() {
		return numValue().doubleValue();
	}

	/**
	 * An alphanumeric item keeps no value apart from its bytes.
	 */
	void updateMemory(byte[] mem) {
	}

	public void defaultInitialize() {
		setSpace();
	}

	/**
	 * INITIALIZE of an elementary item: ALL TO VALUE stores the VALUE clause again; REPLACING
	 * moves the source given for ALPHANUMERIC, if any; otherwise spaces.
	 */
	protected void initialize(int[] categories, CobolVar[] src) {
		// Recognized by identity only: another empty array does not select this. Without a VALUE
		// clause, ALL TO VALUE falls through to the REPLACING or default branch.
		if (categories == ALL_TO_VALUE && dynValue != null) {
			setValue(dynValue);
		} else if (src != null) {
			// Only the first ALPHANUMERIC entry is moved. When none is listed, the item keeps its
			// value and is not set to spaces.
			for (int i = 0; i < categories.length; i++) {
				if (categories[i] == ALPHANUMERIC) {
					src[i].moveTo(this);
					return;
				}
			}
		} else {
			defaultInitialize();
		}
	}

	/**
	 * Links the dynamic members of a group, called for each pair when the group is linked;
	 * dynGroupLink is the hook the items of any length take over.
	 */
	protected boolean dynLink(CobolVar src) {
		return dynGroupLink(src, null);
	}

	/**
	 * Shares the dynamic table memory of src; false when the two do not match.
	 */
	protected boolean dynGroupLink(CobolVar src, int[] srcCurIdxs) {
		return super.dynLink(src);
	}

	/**
	 * The text of a STRING delimiter.
	 */
	String myToString(CobolVar delim) {
		if (delim == null)
			return null;
		return delim.basicToString();
	}

	/**
	 * STRING by characters. Each source is taken up to its delimiter (the first one, or the run
	 * at its end when trailing), appended after the pointer position, and stored without moving
	 * the pointer past the item. With ANSI'85 rules the rest of the item keeps its characters;
	 * otherwise it is cleared to spaces. An item of any length takes the whole result (the
	 * pointer may then also stand just after its end) and never overflows. Returns true on
	 * overflow, with nothing moved when the pointer is out of range.
	 */
	public boolean string(CobolVar[] src, CobolVar[] delims, boolean[] trailing,
			NumericVar pointer, boolean isAnsi85) {
		boolean anyLength = this instanceof IPicAnyLength;
		String text = basicToString();
		int len = text.length();
		int ptr = 1;
		if (pointer != null) {
			ptr = pointer.integer();
			// The pointer must lie in 1..len. Items of any length also accept len + 1, so they can
			// append at the end.
			if ((ptr < 1) || (ptr > (anyLength ? len + 1 : len)))
				return true;
		}
		// Characters before the pointer are kept; ptr 1 keeps none.
		StringBuffer result = new StringBuffer(text.substring(0, ptr - 1));
		for (int i = 0; i < src.length; i++) {
			String s = src[i].basicToString();
			String dlm = myToString(delims[i]);
			int idx = -1;
			// A null or empty delimiter takes the whole source (DELIMITED BY SIZE).
			if (dlm != null && dlm.length() > 0) {
				if (trailing != null && trailing[i]) {
					int j = s.length();
					// Only the delimiter's first character is stripped from the end: "AB  " with "
					// " gives "AB". With no trailing run, idx stays -1 and the whole source is
					// taken.
					while (j > 0 && s.charAt(j - 1) == dlm.charAt(0))
						j--;
					if (j < s.length())
						idx = j;
				} else {
					idx = s.indexOf(dlm);
				}
			}
			result.append((idx != -1) ? s.substring(0, idx) : s);
		}
		int written = result.length();
		// Overflow is measured before the old tail is added back.
		boolean overflow = !anyLength && written > len;
		if (isAnsi85 && written < len)
			result.append(text.substring(written));
		// JUSTIFIED is turned off so the result starts at the first position. It is restored after
		// the store.
		boolean isJust = isJustified;
		isJustified = false;
		set(result.toString(), !isAnsi85);
		isJustified = isJust;
		if (pointer != null)
			pointer.set((anyLength ? written : Math.min(len, written)) + 1);
		return overflow;
	}

	/**
	 * STRING by bytes; the byte form always keeps the other bytes of the item.
	 */
	public boolean stringByte(CobolVar[] src, CobolVar[] delims, boolean[] trailing,
			NumericVar pointer, boolean isAnsi85) {
		// isAnsi85 is not passed on.
		return stringByte(src, delims, trailing, pointer);
	}

	/**
	 * The text of an index-out-of-bounds message: name(i j) [dimensions].
	 */
	public String getMsgIndexOutOfBound(int[] idxs) {
		return "CHECK ARRAY: detected index out of bound " + indexText(idxs);
	}
}
