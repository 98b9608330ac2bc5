package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.math.BigCobolInt;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.VelteraRuntimeException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A numeric data item: intLen integer digits and decLen decimals stored in len bytes of the
 * record, in the layout of the subclass (zoned, binary, packed, floating point).
 * <p>
 * The value is cached in theValue. A set only changes the cache and marks the memory block as
 * not yet written (MemMan.setUnsync); the subclass writes the bytes (updateMemory) when someone
 * next reads the block. num() reads the bytes back (updateCache) when another item wrote the
 * block after this one.
 * <p>
 * set(CobolNum, rounded, checkOverflow) is the numeric MOVE and the store of an arithmetic
 * result: it returns true on a size error, and then, when checkOverflow is set, leaves the item
 * unchanged; otherwise the high-order digits are cut (or the high-order bytes, for an item sized
 * in bytes, lenInBytes).
 */
public abstract class NumericVar extends CobolVar implements INumericVar, EncBytes {
	private static final long serialVersionUID = 123L;

	/**
	 * Checking of the numeric content read from memory, from ".check.numeric_content": 1 (or
	 * Y/S/T) raises error 31, -1 logs, 0 (or N/F) does not check.
	 */
	protected static int checkNC = 0;
	static {
		// Only the first character decides. Any other first character makes the property read as a
		// number, so "-1" turns on logging.
		char tmp = Config.getProperty(".check.numeric_content", "N").charAt(0);
		if ((tmp == 'Y') || (tmp == 'y') || (tmp == 'S') || (tmp == 's')
				|| (tmp == 'T') || (tmp == 't') || (tmp == '1'))
			checkNC = 1;
		else if ((tmp == 'N') || (tmp == 'n') || (tmp == 'F') || (tmp == 'f') || (tmp == '0'))
			checkNC = 0;
		else
			checkNC = Config.getProperty(".check.numeric_content", 0);
	}

	/**
	 * The digits 0 to 9, then the minus sign (index 10) and the decimal point (index 11), in
	 * CobolVar.encoding.
	 */
	public static final byte[] encoded_digits;
	static {
		try {
			// Callers index this array: 10 is the minus sign, 11 the point. Keep the order.
			encoded_digits = "0123456789-.".getBytes(encoding);
		} catch (UnsupportedEncodingException ex) {
			throw new VelteraRuntimeException(ex);
		}
	}

	protected short intLen;
	protected short decLen;
	protected boolean signed;
	/** Length in bytes. */
	protected int len;
	/** curOffset + len. */
	protected int end;
	/** The item is sized in bytes: its value may use the whole binary range. */
	protected boolean lenInBytes;
	protected CobolNum theValue;

	public NumericVar(byte[] mem, int offs, int intLen, int decLen, boolean signed, int byteLen,
			int[] dimSize, int[] dim, String name, boolean pComma) {
		super(mem, offs, byteLen, dimSize, dim, name, pComma);
		init(intLen, decLen, signed, byteLen);
	}

	public NumericVar(CobolVar parent, int offs, int intLen, int decLen, boolean signed,
			int byteLen, int[] dimSize, int[] dim, String name, boolean pComma) {
		super(parent, offs, byteLen, dimSize, dim, name, pComma);
		init(intLen, decLen, signed, byteLen);
	}

	private void init(int intLen, int decLen, boolean signed, int byteLen) {
		this.intLen = (short) intLen;
		this.decLen = (short) decLen;
		this.signed = signed;
		len = byteLen;
		// end must be recomputed (updateEnd) whenever curOffset moves.
		end = curOffset + len;
		// The cache has intLen + decLen digits at scale decLen: PIC 9(5)V99 gives 7 digits, scale
		// 2.
		theValue = CobolNum.get(intLen + decLen, decLen);
	}

	/**
	 * A numeric literal of the given digits and scale (a read-only binary item).
	 */
	public static NumericVar literal(long value, int digits, int scale, boolean pComma) {
		// Always an 8-byte signed binary: literal(1234, 4, 2, ..) is 12.34 with 2 integer digits.
		return new PicBinary(value, 8, true, digits - scale, scale, pComma);
	}

	/**
	 * Reads the value of the item from its bytes into cn.
	 */
	abstract void updateCache(byte[] mem, CobolNum cn);

	/**
	 * Writes the value cn (at this item's scale) into the item's bytes.
	 */
	abstract void updateMemory(byte[] mem, CobolNum cn);

	void updateMemory(byte[] mem) {
		updateMemory(mem, theValue);
	}

	protected void updateEnd() {
		end = curOffset + len;
	}

	protected Object clone() throws CloneNotSupportedException {
		// Each table element gets a value of its own, so that the values of two elements can be
		// used together.
		NumericVar nv = (NumericVar) super.clone();
		nv.theValue = CobolNum.noo(theValue);
		return nv;
	}

	/**
	 * The value of the item. It is read from memory again only when another item wrote the
	 * block since.
	 */
	public CobolNum num() {
		if (!memory.isLastUsed(this))
			updateCache(memory.getMemory(this), theValue);
		return theValue;
	}

	public NumericVar at(int[] idxs) {
		return (NumericVar) intAt(idxs);
	}

	public boolean set(CobolNum d, boolean rounded, boolean checkOverflow) {
		// A literal keeps its value and reports a size error.
		if (isFinal)
			return true;
		// Rounding comes before the size check, so a carry counts: 9.996 into PIC 9V99 rounds to
		// 10.00, a size error.
		if (rounded && d.scale() > decLen) {
			d = CobolNum.noo(d);
			d.setScale(decLen, true, lenInBytes);
		}
		boolean overflow = isOverflow(d);
		if (rounded && !overflow && (d.type == 2 || d.type == 3)) {
			// A floating-point value is rounded to the decimals first: rounding may carry into
			// one more integer digit.
			d = CobolNum.get(intLen + decLen + 1, decLen).set(d, true, lenInBytes);
			overflow = isOverflow(d);
		}
		// With checkOverflow set the item keeps its old value; otherwise the value is stored and
		// cut below.
		if (overflow && checkOverflow)
			return true;
		theValue.set(d, rounded, lenInBytes);
		// An unsigned item keeps the magnitude: -5 moved into PIC 9 gives 5.
		if (!signed && theValue.signum() < 0)
			theValue.negateMe();
		// Brings the value to the item's decimals, rounding only when rounded is set.
		if (theValue.scale() != decLen)
			theValue.setScale(decLen, rounded, lenInBytes);
		// The high-order part is cut: 12345 into PIC 999 leaves 345.
		if (overflow) {
			if (lenInBytes) {
				if (signed)
					theValue.setSizeByteSigned(len);
				else
					theValue.setSizeByteUnsigned(len);
			} else {
				theValue.setSizeDigit(intLen, decLen);
			}
		}
		// Only the cache changed; the bytes are written when the block is next read.
		memory.setUnsync(this);
		// False even when digits were cut because checkOverflow was off.
		return false;
	}

	private boolean isOverflow(CobolNum d) {
		// An item sized in bytes is limited by the range of its bytes, not by intLen digits.
		return lenInBytes ? d.isOverflowByte(theValue, len, signed) : d.isOverflow(theValue, intLen);
	}

	public boolean set(long unscaled, int scale, boolean rounded, boolean checkOverflow) {
		return set(CobolNum.noo(unscaled, scale), rounded, checkOverflow);
	}

	public boolean set(CobolNum value) {
		return set(value, false, false);
	}

	/**
	 * Sets the value of a text: its digits, a point (a comma when the decimal point is a comma)
	 * before the decimals, negative when it holds a minus sign (leading or trailing), CR or DB.
	 * Spaces, a plus sign and grouping commas are skipped: "12-", "-1.5", " 7", "1,234.50" all
	 * read. A text with an exponent ("1.5E3") is read as a decimal number.
	 */
	public boolean set(String value) {
		return set(parse(value), false, false);
	}

	private CobolNum parse(String s) {
		char point = isDecPointComma ? ',' : '.';
		int n = s.length();
		// An E in the first position is not taken as an exponent. A text that fails here falls
		// through to the digit scan, where letters are skipped.
		if (s.indexOf('E') > 0 || s.indexOf('e') > 0) {
			try {
				String t = s.trim();
				if (isDecPointComma)
					t = t.replace(',', '.');
				return new CobolVP31(new BigDecimal(t));
			} catch (NumberFormatException ex) {
				// not a number with an exponent: read its digits below
			}
		}
		StringBuilder digits = new StringBuilder(n);
		boolean negative = false;
		// -1 means no point was seen yet. Only the first point counts: "1.2.3" gives digits 123 at
		// scale 2, that is 1.23.
		int scale = -1;
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
				if (scale >= 0)
					scale++;
			} else if (c == point) {
				if (scale < 0)
					scale = 0;
			} else if (c == '-') {
				negative = true;
			} else if (i + 1 < n) {
				char c0 = Character.toUpperCase(c);
				char c1 = Character.toUpperCase(s.charAt(i + 1));
				if ((c0 == 'C' && c1 == 'R') || (c0 == 'D' && c1 == 'B'))
					negative = true;
			}
		}
		return CobolNum.valueOf(digits, negative, scale < 0 ? 0 : scale);
	}

	public boolean set(Object value) {
		// Double and Float are tested before Number, because longValue would drop their decimals.
		if (value instanceof CobolNum)
			return set((CobolNum) value, false, false);
		if (value instanceof BigDecimal)
			return set(new CobolVP31((BigDecimal) value), false, false);
		if (value instanceof BigInteger)
			return set(new CobolVP31(new BigDecimal((BigInteger) value)), false, false);
		if (value instanceof Double)
			return set(((Double) value).doubleValue());
		if (value instanceof Float)
			return set(((Float) value).floatValue());
		if (value instanceof Number)
			return set(((Number) value).longValue());
		if (value instanceof Boolean)
			return set(((Boolean) value).booleanValue());
		if (value instanceof Character)
			return set(((Character) value).charValue());
		// The source moves itself, so its type decides the conversion; no size error is ever
		// reported here.
		if (value instanceof CobolVar) {
			((CobolVar) value).moveTo(this);
			return false;
		}
		if (value instanceof byte[])
			return set((byte[]) value);
		// Any other object is read as its text, by the rules of set(String).
		return set(String.valueOf(value));
	}

	public boolean set(boolean value) {
		return set(CobolNum.noo(value ? 1L : 0L, 0), false, false);
	}

	public boolean set(byte value) {
		return set(CobolNum.noo(value, 0), false, false);
	}

	public boolean set(char value) {
		return set(CobolNum.noo(value, 0), false, false);
	}

	public boolean set(short value) {
		return set(CobolNum.noo(value, 0), false, false);
	}

	public boolean set(int value) {
		return set(CobolNum.noo(value, 0), false, false);
	}

	public boolean set(long value) {
		return set(CobolNum.noo(value, 0), false, false);
	}

	public boolean set(float value) {
		return set(CobolNum.noo(value), false, false);
	}

	public boolean set(double value) {
		return set(CobolNum.noo(value), false, false);
	}

	public boolean toboolean() {
		return num().signum() != 0;
	}

	public byte tobyte() {
		// The narrowing keeps the low bits only: 300 gives 44.
		return (byte) num().intValue();
	}

	public char tochar() {
		return (char) num().intValue();
	}

	public short toshort() {
		return (short) num().intValue();
	}

	public int toint() {
		return num().intValue();
	}

	public long tolong() {
		return num().longValue();
	}

	public float tofloat() {
		return num().floatValue();
	}

	public double todouble() {
		return num().doubleValue();
	}

	/**
	 * The value as an int, as a STRING pointer or a subscript reads it.
	 */
	public int integer() {
		return num().intValue();
	}

	public int intLength() {
		return intLen;
	}

	public int scale() {
		return decLen;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isNumeric() {
		return true;
	}

	public boolean isPositive() {
		return num().signum() > 0;
	}

	public boolean isNegative() {
		return num().signum() < 0;
	}

	/**
	 * The value as text: "-123.45", with a comma for the point when the decimal point is a comma.
	 */
	public String toString() {
		return toString(isDecPointComma);
	}

	public String toString(boolean decPointComma) {
		String s = num().toString();
		if (decPointComma)
			s = s.replace('.', ',');
		return s;
	}

	public int compareTo(NumericVar nv) {
		return num().compareTo(nv.num());
	}

	public int compareTo(NumericVar nv, int[] collSeq) {
		// Numeric items compare by value; the collating sequence plays no part.
		return num().compareTo(nv.num());
	}

	public int compareTo(CobolNum cfrt) {
		return num().compareTo(cfrt);
	}

	int internalCompare(ICobolVar value) {
		if (value instanceof NumericVar)
			return num().compareTo(((NumericVar) value).num());
		// The other item decides how the mixed comparison goes, and its result is negated to keep
		// this item on the left.
		return -((CobolVar) value).compareTo(this);
	}

	void internalSet(CobolVar src) {
		src.moveTo(this);
	}

	public CobolVar moveTo(NumericVar dest) {
		dest.set(num(), false, false);
		return this;
	}

	public CobolVar moveTo(PicNumEdit dest) {
		dest.set(num(), false, false);
		return this;
	}

	public CobolVar moveTo(PicN dest) {
		dest.set(this);
		return this;
	}

	/**
	 * To a group, the bytes as they are. To an alphanumeric item, the digits of the value without
	 * sign or point (intLen + decLen of them), left-justified and padded with spaces.
	 */
	public CobolVar moveTo(PicX dest) {
		// These are kinds of PicX with moves of their own, so they must be tested before the
		// alphanumeric move.
		if (dest instanceof PicNumEdit)
			return moveTo((PicNumEdit) dest);
		if (dest instanceof PicN)
			return moveTo((PicN) dest);
		// A target with children is a group, and it gets the bytes as they are.
		if (dest.getChildren().hasMoreElements())
			return super.moveTo((CobolVar) dest);
		// PIC S9(3)V99 holding -12.34 gives the five digits "01234".
		int n = getAlphaBuffSize();
		byte[] digits = new byte[n];
		num().toCobolByteArray(digits, n, encoded_digits);
		dest.set(digits, 0, n, true);
		return this;
	}

	public CobolVar moveTo(CobolVar dest) {
		if (dest instanceof NumericVar)
			return moveTo((NumericVar) dest);
		if (dest instanceof PicX)
			return moveTo((PicX) dest);
		return super.moveTo(dest);
	}

	/**
	 * The number of characters the value takes as alphanumeric digits.
	 */
	int getAlphaBuffSize() {
		return intLen + decLen;
	}

	public void defaultInitialize() {
		set(CobolNum.noo(0L, 0), false, false);
	}

	/**
	 * INITIALIZE: with REPLACING (src given), the source of the NUMERIC category is moved in and
	 * other categories leave the item alone; without it, the item becomes zero.
	 */
	protected void initialize(int[] categories, CobolVar[] src) {
		// categories and src are parallel arrays. Only the first NUMERIC entry is used.
		if (src != null) {
			for (int i = 0; i < categories.length; i++) {
				if (categories[i] == NUMERIC) {
					src[i].moveTo(this);
					return;
				}
			}
		} else {
			defaultInitialize();
		}
	}

	/**
	 * Raises error 31 or logs, as checkNC says, when the bytes are not a valid number.
	 */
	public void checkNumericContent() {
		// isNumeric is the subclass's check of the bytes. This base version always answers true,
		// so nothing is raised for it.
		if (!isNumeric()) {
			if (checkNC == 1)
				throw new VelteraRuntimeException(31, name == null ? "" : name);
			else if (checkNC == -1)
				Factory.log("CHECK NUMERIC CONTENT: detected not numeric "
						+ (name == null ? "" : name));
		}
	}

	/**
	 * The decimal of the digit values (0 to 9) digitValues[from ..] at the given scale.
	 */
	public BigCobolDec getBD(char[] digitValues, int from, boolean negative, int scale) {
		// An empty digit range reads as 0, and zero never turns negative: digits {0,1,2,3} at
		// scale 2 give 1.23.
		StringBuilder sb = new StringBuilder(digitValues.length - from);
		for (int i = from; i < digitValues.length; i++)
			sb.append((char) ('0' + digitValues[i]));
		if (sb.length() == 0)
			sb.append('0');
		BigCobolDec bd = new BigCobolDec(new BigCobolInt(sb.toString()), scale);
		if (negative && !bd.isZero())
			bd.negateMe();
		return bd;
	}
}
