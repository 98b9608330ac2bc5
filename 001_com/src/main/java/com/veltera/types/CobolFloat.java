/*
 * Holds a COBOL numeric value as a single-precision float and implements the CobolNum operations
 * on it, passing type code 3 to the superclass. Binary operations dispatch on the other operand's
 * type code. Code 3 stays in float arithmetic. Codes 0 to 2 are widened to double, giving a
 * CobolDouble or, for division, going through divideDouble, except that code 0 divides in float.
 * Any other code yields null. The in-place methods change flValue, while add, negate and similar
 * return new objects. Infinity and NaN act as the overflow state: the decimal conversions map them
 * to a fixed sentinel and the overflow checks report them.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.Config;
import com.veltera.rts.DivideByZeroException;
import com.veltera.rts.Factory;
import com.veltera.rts.Memory;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class CobolFloat extends CobolNum {

	/**
	 * The only state: every setter overwrites it and every conversion reads it, with no scale or
	 * digit count kept beside it.
	 */
	private float flValue;
	CobolFloat(float val) {
		super((byte)3);
		flValue = val;
	}

	public float floatValue() {
		return flValue;
	}

	public double doubleValue() {
		return flValue;
	}

	public BigDecimal bigDecimalValue() {
		// Infinity and NaN have no BigDecimal form, so a fixed large constant stands in for them.
		// Otherwise new BigDecimal(float) widens to double and keeps the exact binary value, so
		// 0.1f gives 0.100000001490116119384765625 rather than 0.1.
		if (Float.isInfinite(flValue) || Float.isNaN(flValue)) {
			return new BigDecimal("10000000000000000000000000000000");
		}
		return new BigDecimal(flValue);
	}

	public BigCobolDec bigCobDecValue() {
		// Same sentinel rule as bigDecimalValue, using the shared OVERFLOW_BD constant.
		if (Float.isInfinite(flValue) || Float.isNaN(flValue)) {
			return OVERFLOW_BD;
		}
		return new BigCobolDec(flValue);
	}

	public CobolNum set(long nLong, int nScale, boolean rounding) {
		// The unscaled long is divided by the factDouble entry for nScale in double and only then
		// narrowed to float; the rounding flag has no effect here.
		flValue = (float)(nLong/factDouble[nScale]);
		return this;
	}

	public CobolNum set(BigCobolDec bd) {
		flValue = (float)bd.doubleValue();
		return this;
	}

	public CobolNum set(double db) {
		flValue = (float) db;
		return this;
	}

	public CobolNum set(float fl) {
		flValue = fl;
		return this;
	}

	public CobolNum set(CobolNum val, boolean rounded, boolean lenInBytes) {
		// Ignores both flags and the source's scale: the source is read through floatValue, so its
		// precision is cut to float before assignment.
		return set(val.floatValue());
	}

	public CobolNum add(CobolNum val) {
		// Types 0 to 2 force double arithmetic and a CobolDouble result, so mixing with this float
		// widens rather than narrows; type 3 stays float; an unknown type code yields null, which
		// callers must handle.
		switch (val.type) {
			case 0:
			case 1:
			case 2:
				return new CobolDouble(flValue + val.doubleValue());
			case 3:
				return new CobolFloat(flValue + val.floatValue());
		}
		return null;
	}

	public void addToMe(short i) {
		flValue += i;
	}

	public void subFromMe(short i) {
		flValue -= i;
	}

	public void multiplyByMe(short i) {
		flValue = flValue*i;
	}

	public void divideIntoMe(boolean checkdivbyzero, short i) {
		// No zero check: float division by 0 gives infinity with the dividend's sign, or NaN for
		// 0/0, and the flag is not consulted.
		flValue = flValue/i;
	}

	public void divideIntoMeByZero(boolean checkdivbyzero)
		throws DivideByZeroException {
		// The veltera.checkdiv setting is read only when the caller asks for checking; otherwise
		// the default branch applies.
		int v=checkdivbyzero?Config.getProperty("veltera.checkdiv",0):0;
		// Each mode throws, leaves flValue untouched, zeroes it or sets signed infinity. -3 and -2
		// log and then act as 3 and 2, -1 logs and then acts as default, and 0, the value used
		// when checking is off, lands in default.
		switch(v){
			case 1: // trap
				throw new DivideByZeroException();
			case 3: // keep the current value
				break;
			case 2: // result is 0
				flValue=0;
				break;
			case -3: // logged, keep the current value
				Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
				break;
			case -2: // logged, result is 0
				Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
				flValue=0;
				break;
			case -1: // logged, signed infinity
				Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
				// Zero counts as non-negative here, so a 0 dividend becomes positive infinity, not
				// NaN.
				if (flValue < 0) {
					flValue = Float.NEGATIVE_INFINITY;
				} else {
					flValue = Float.POSITIVE_INFINITY;
				}
				break;
			default:
				if (flValue < 0) {
					flValue = Float.NEGATIVE_INFINITY;
				} else {
					flValue = Float.POSITIVE_INFINITY;
				}
				break;
		}
	}

	public void addToMe(int i) {
		flValue += i;
	}

	public void subFromMe(int i) {
		flValue -= i;
	}

	public void multiplyByMe(int i) {
		flValue = flValue*i;
	}

	public void divideIntoMe(boolean checkdivbyzero, int i) {
		flValue = flValue/i;
	}

	public void addToMe(long i) {
		flValue += i;
	}

	public void subFromMe(long i) {
		flValue -= i;
	}

	public void multiplyByMe(long i) {
		flValue = flValue*i;
	}

	public void divideIntoMe(boolean checkdivbyzero, long i) {
		flValue = flValue/i;
	}

	public CobolNum add1() {
		return new CobolFloat(flValue + 1);
	}

	public CobolNum subtract(CobolNum val) {
		switch (val.type) {
			case 0:
			case 1:
			case 2:
				return new CobolDouble(flValue - val.doubleValue());
			case 3:
				return new CobolFloat(flValue - val.floatValue());
		}

		return null;
	}

	public CobolNum subtract1() {
		return new CobolFloat(flValue - 1);
	}

	public CobolNum multiply(CobolNum val) {
		switch (val.type) {
			case 0:
			case 1:
			case 2:
				return new CobolDouble(flValue * val.doubleValue());
			case 3:
				return new CobolFloat(flValue * val.floatValue());
		}

		return null;
	}

	public CobolNum multiply36(CobolNum val) {
		return multiply(val);
	}

	public CobolNum divide(boolean checkdivbyzero, CobolNum val, int scale, boolean rounding) {
		// Types 0 and 3 are divided in float via divideFloat, types 1 and 2 in double via
		// divideDouble; scale and rounding are passed on unchanged.
		switch (val.type) {
			case 0: case 3:
				return divideFloat(checkdivbyzero, flValue, val.floatValue(), scale, rounding);
			case 1: case 2:
				return divideDouble(checkdivbyzero, flValue, val.doubleValue(), scale, rounding);
		}

		return null;
	}

	//String conversion
	public void toCobolByteArray(byte[] buffer, int len, byte[] encoded_digits) {
		// The text is Float.toString, so large or tiny values use exponent notation such as
		// 1.0E10, and the field receives those characters.
		String str = Float.toString(flValue);
		int i;
		byte st[];
		try {
			st = str.getBytes(CobolVar.encoding);
		} catch (UnsupportedEncodingException e) {
			// On an unknown encoding name the platform default charset is used instead.
			st = str.getBytes();
		}
		// Left-justified: longer text is cut at len, shorter text is padded on the right with
		// space bytes.
		if (st.length >= len) {
			System.arraycopy(st, 0, buffer, 0, len);
		} else {
			System.arraycopy(st, 0, buffer, 0, st.length);
			for (i = st.length; i < len; i++) {
				buffer[i] = EncBytes.C_SPACE;
			}
		}
	}
	public int toByteArray(byte[] buffer) {
		return bigCobDecValue().toByteArray(buffer, NumericVar.encoded_digits);
	}

	/**
	 * A float value carries no digit or byte size, so this and the sizing and scaling hooks below
	 * leave the value unchanged.
	 */
	public void setSizeDigit(int intPart, int decPart) {
		// ignore
	}

	public void setSizeByteUnsigned(int nBytes) {
		// ignore
	}

	public void setSizeByteSigned(int nBytes) {
		// ignore
	}

	public void setScale(int scale, boolean rounding, boolean lenInBytes) {
		// ignore
	}

	public final void roundUpIfNeeded(int scaleDiff) {
		//ignore
	}

	public boolean isOverflow(CobolNum dest, int destIntPart) {
		// For dest types 0 and 1 the float is also bounded by the factDouble entry for
		// destIntPart, counting as overflow once the magnitude reaches it (>= for positives, <=
		// its negative for negatives); types 2 and 3 overflow only on infinity or NaN; other types
		// never.
		switch (dest.type) {
			case 0:
			case 1:
				if (Float.isInfinite(flValue) || Float.isNaN(flValue)) {
					return true;
				}
				if (flValue < 0) {
					return (flValue <= -factDouble[destIntPart]);
				}
				return (flValue >= factDouble[destIntPart]);
			case 2:
			case 3:
				return (Float.isInfinite(flValue) || Float.isNaN(flValue));
		}
		return false;
	}

	public boolean isOverflowByte(CobolNum dest, int nBytes, boolean signed) {
		return Float.isInfinite(flValue) || Float.isNaN(flValue);
	}

	public int compareTo(CobolNum val) {
		// Type 3 compares in float, the others widen this value to double first; the difference
		// goes to evalCompare, and an unknown type compares as equal (0).
		switch (val.type) {
			case 0:
			case 1:
			case 2:
				return evalCompare(doubleValue() - val.doubleValue());
			case 3:
				return evalCompare(flValue - val.floatValue());
		}
		return 0;
	}

	public int compareTo(long val, int scale) {
		return evalCompare(flValue - floatValue(val, scale));
	}

	public int scale() {
		// Returns -1 for both scale and precision instead of a digit count.
		return -1;
	}
	public int precision() {
		return -1;
	}

	public int signum() {
		// Math.signum gives NaN for NaN, and the int cast turns that into 0.
		return (int)Math.signum(flValue);
	}

	public void negateMe() {
		flValue = -flValue;
	}

	public CobolNum negate() {
		return new CobolFloat(-flValue);
	}

	public void shift(int tenExp) {
		// A negative exponent divides and a non-negative one multiplies by the fact entry for its
		// magnitude.
		if (tenExp < 0) {
			flValue /= fact[-tenExp];
		} else {
			flValue *= fact[tenExp];
		}
	}

	public String toString() {
		return Float.toString(flValue);
	}

	public int shortValue() {
		return (short)flValue;
	}

	public int intValue() {
		return (int)flValue;
	}

	public long longValue() {
		return (long)flValue;
	}

	public int shortValue(boolean rounding) {
		// Math.round(float) rounds halves toward positive infinity (2.5 to 3, -2.5 to -2), and the
		// result is then cut to 16 bits.
		if (rounding) {
			return (short)Math.round(flValue);
		}
		return (short)flValue;
	}

	public int intValue(boolean rounding) {
		if (rounding) {
			return Math.round(flValue);
		}
		return (int)flValue;
	}

	public long longValue(boolean rounding) {
		// Math.round(float) returns an int, so even the rounded long result is limited to the int
		// range.
		if (rounding) {
			return Math.round(flValue);
		}
		return (long)flValue;
	}

	public long getUnscaledLong(boolean[] overflow) {
		// First takes the value at scale 0, then flags overflow when the decimal form has more
		// than 18 digits; only without overflow is the result recomputed at the value's own scale,
		// with a negative scale multiplied back out by the fact entry. On overflow the scale-0
		// value is returned.
		long result=bigCobDecValue().setScale(0).unscaled18Digits(0);
		overflow[0] = bigCobDecValue().precision() > 18;
		if (!overflow[0]) {
			int sc=bigCobDecValue().scale();
			result=bigCobDecValue().unscaled18Digits(sc);
			if (sc < 0) {
				result = result*fact[-sc];
			}
		}
		return result;
	}

	/**
	 * Shared scratch array that receives the overflow flag when the caller does not want it.
	 */
	static private boolean dummy[] = new boolean[1];
	public long getUnscaledLong() {
		return getUnscaledLong(dummy);
	}

	public void toBinaryByteArray(Memory buffer, int start, int len) {
		// Writes the IEEE 754 bit pattern big-endian: for len 4 the bytes are bits 31-24, 23-16
		// and 15-8, then bits 7-0 at the last position.
		int n = Float.floatToIntBits(flValue);
		for (int i = len - 1; i > 0; i--) {
			buffer.put(start++, (byte) (n >>> (i << 3)));
		}
		buffer.put(start, (byte) (n &0xFF));
	}

	public void toBinaryByteArray(byte[] buffer, int start, int len) {
		int n = Float.floatToIntBits(flValue);
		for (int i = len - 1; i > 0; i--) {
			buffer[start++] = (byte) (n >>> (i << 3));
		}
		buffer[start] = (byte) (n &0xFF);
	}


	/**
	 * Floor rounds toward negative infinity, so -2.5 gives -3, whereas integerPart truncates
	 * toward zero and gives -2.
	 */
	public CobolNum integerFunc() {
		return new CobolFloat((float) Math.floor(flValue));
	}

	public CobolNum integerPart() {
		if (flValue < 0) {
			return new CobolFloat((float) Math.ceil(flValue));
		}
		return new CobolFloat((float) Math.floor(flValue));
	}
}
