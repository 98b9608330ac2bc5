package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.Config;
import com.veltera.rts.DivideByZeroException;
import com.veltera.rts.Factory;
import com.veltera.rts.Memory;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class CobolDouble extends CobolNum {
	private double dbValue;

	CobolDouble(double val) {
		// isOverflow treats a destination with this same type code as overflowing only on infinity
		// or NaN.
		super((byte) 2);
		dbValue = val;
	}

	public float floatValue() {
		return (float)dbValue;
	}

	public double doubleValue() {
		return dbValue;
	}

	/**
	 * BigDecimal(double) throws NumberFormatException on infinity or NaN, so those become 10^31,
	 * which is large enough to register as overflow. Finite values convert with their exact binary
	 * expansion, so 0.1 yields 0.1000000000000000055511151231257827021181583404541015625.
	 */
	public BigDecimal bigDecimalValue() {
		if (Double.isInfinite(dbValue) || Double.isNaN(dbValue)) {
			// infinite or NaN values are reported as an overflowing number
			return new BigDecimal("10000000000000000000000000000000");
		}
		return new BigDecimal(dbValue);
	}

	public BigCobolDec bigCobDecValue() {
		if (Double.isInfinite(dbValue) || Double.isNaN(dbValue)) {
			return OVERFLOW_BD;
		}
		return new BigCobolDec(dbValue);
	}

	public CobolNum set(long nLong, int nScale, boolean rounding) {
		// nScale indexes factDouble; with 100 at index 2, 12345 becomes 123.45. The rounding flag
		// has no effect.
		dbValue = nLong / factDouble[nScale];
		return this;
	}

	public CobolNum set(BigCobolDec bd) {
		dbValue = bd.doubleValue();
		return this;
	}

	public CobolNum set(double db) {
		return set(db, false);
	}
	
	public CobolNum set(double db, boolean rounded) {
		// rounded is ignored and the value is stored as is.
		dbValue = db;
		return this;
	}

	public CobolNum set(float fl) {
		dbValue = fl;
		return this;
	}

	public CobolNum set(CobolNum val, boolean rounded, boolean lenInBytes) {
		return set(val.doubleValue());
	}

	public CobolNum add(CobolNum val) {
		return new CobolDouble(dbValue + val.doubleValue());
	}

	// Operazioni dirette sul valore.
	// Queste sono operazioni efficienti che rimuovono l'overhead di istanziare
	// dei CobolNum temporanei

	// Somma diretta sul sommatore implicito this e short
	public void addToMe(short i) {
		dbValue += i;
	}
	// Sottrazione diretta sul sottraendo implicito this e short
	public void subFromMe(short i) {
		dbValue -= i;
	}
	// Moltiplicazione diretta sul moltiplicando implicito this e short
	public void multiplyByMe(short i) {
		dbValue *= i;
	}
	// Devisione diretta sul dividendo implicito this e short
	public void divideIntoMe(boolean checkdivbyzero, short i) {
		// There is no zero check here and the flag is ignored. Division by 0 gives an infinity, or
		// NaN for 0/0.
		dbValue /= i;
	}

	/**
	 * divide by zero runtime exception
	 */
	public void divideIntoMeByZero(boolean checkdivbyzero) throws DivideByZeroException {
		// The veltera.checkdiv setting is read only when checkdivbyzero is true; otherwise mode 0
		// applies. Mode 1 throws, 2 yields 0, and 3 leaves the dividend as if divided by 1.
		// Negative modes act like their positive counterparts after logging. Any other value
		// yields an infinity signed like the dividend; a zero dividend gives positive infinity.
		int v = (checkdivbyzero ? Config.getProperty("veltera.checkdiv", 0) : 0);
		switch (v) {
		default:
			if (dbValue < 0) {
				dbValue = Double.NEGATIVE_INFINITY;
			} else {
				dbValue = Double.POSITIVE_INFINITY;
			}
			break;
		case  1:
			throw new DivideByZeroException();
		case  2:
			dbValue = 0.0;
			break;
		case  3:
			break;
		case -1:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
			if (dbValue < 0) {
				dbValue = Double.NEGATIVE_INFINITY;
			} else {
				dbValue = Double.POSITIVE_INFINITY;
			}
			break;
		case -2:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
			dbValue = 0.0;
			break;
		case -3:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
			break;
		}
	}

	public void addToMe(int i) {
		dbValue += i;
	}
	// Sottrazione diretta sul sottraendo implicito this e int
	public void subFromMe(int i) {
		dbValue -= i;
	}
	// Moltiplicazione diretta sul moltiplicando implicito this e int
	public void multiplyByMe(int i) {
		dbValue *= i;
	}
	// Devisione diretta sul dividendo implicito this e int
	public void divideIntoMe(boolean checkdivbyzero, int i) {
		dbValue /= i;
	}
	public void addToMe(long i) {
		dbValue += i;
	}
	// Sottrazione diretta sul sottraendo implicito this e long
	public void subFromMe(long i) {
		dbValue -= i;
	}
	// Moltiplicazione diretta sul moltiplicando implicito this e long
	public void multiplyByMe(long i) {
		dbValue *= i;
	}
	// Devisione diretta sul dividendo implicito this e long
	public void divideIntoMe(boolean checkdivbyzero, long i) {
		dbValue /= i;
	}	

	public CobolNum add1() {
		return new CobolDouble(dbValue + 1);
	}

	public CobolNum subtract(CobolNum val) {
		return new CobolDouble(dbValue - val.doubleValue());
	}

	public CobolNum subtract1() {
		return new CobolDouble(dbValue - 1);
	}

	public CobolNum multiply(CobolNum val) {
		return new CobolDouble(dbValue * val.doubleValue());
	}

	public CobolNum multiply36(CobolNum val) {
		return multiply(val);
	}

	public CobolNum divide(boolean checkdivbyzero, CobolNum val, int scale, boolean rounding) {
		return divideDouble(checkdivbyzero, dbValue, val.doubleValue(), scale, rounding);
	}	

	/**
	 * Uses the Double.toString text, cut to nLen or padded with spaces. 1.5 with nLen 5 gives
	 * "1.5" plus two spaces; 1.0E10 with nLen 4 gives "1.0E". nEncDig is not used.
	 */
	public void toCobolByteArray(byte nEnc[], int nLen, byte nEncDig[]) {
		String str = Double.toString(dbValue);
		byte bb[];
		try {
			bb = str.getBytes(CobolVar.encoding);
		} catch (UnsupportedEncodingException ex) {
			bb = str.getBytes();
		}
		if (bb.length >= nLen) {
			System.arraycopy(bb, 0, nEnc, 0, nLen);
		} else {
			System.arraycopy(bb, 0, nEnc, 0, bb.length);
			for (int i = bb.length; i < nLen; i++) {
				nEnc[i] = EncBytes.C_SPACE; 
			}
		}
	}

	public int toByteArray(byte array[]) {
		return bigCobDecValue().toByteArray(array, NumericVar.encoded_digits);
	}

	public boolean isOverflow(CobolNum dest, int destIntPart) {
		switch (dest.type) {
		default:
			return false;

		case 0:
		case 1:
			if (Double.isInfinite(dbValue) || Double.isNaN(dbValue))
				return true;
			// A value of 10^destIntPart or more needs one more integer digit.
			if (dbValue < 0) {
				return dbValue <= -factDouble[destIntPart];
			}
			return dbValue >= factDouble[destIntPart];

		case 2:
			return Double.isInfinite(dbValue) || Double.isNaN(dbValue);
		
		// Infinities exceed Float.MAX_VALUE, so they overflow here along with NaN.
		case 3:
			return (dbValue > Float.MAX_VALUE ||
					dbValue < -Float.MAX_VALUE ||
					Double.isNaN(dbValue));
		}
	}

	/**
	 * For moving to a numeric display.
	 * Return true if the value don't fit in nBytes bytes
	 * 
	 * @param nBytes Number of bytes to print in the numeric field
	 * @return true if the value overflow the numeric field defined by nBytes
	 */
	public boolean isOverflowByte(CobolNum dest, int nBytes, boolean signed) {
		return Double.isInfinite(dbValue) || Double.isNaN(dbValue);
	}

	public int compareTo(CobolNum val) {
		return evalCompare(dbValue - val.doubleValue());
	}

	public int compareTo(long val, int scale) {
		return evalCompare(dbValue - doubleValue(val, scale));
	}
	
	/**
	 * Return an internal unscaled long value representation.
	 * This representation don't span more than 18 digits
	 * so it can be used to make exact calculation.
	 * 
	 * @param overflow indicate if the value exceeds the capacities of a long
	 * @return a long representing the object value
	 */
	public long getUnscaledLong(boolean overflow[]) {
		// overflow[0] is set when the value has more than 18 digits. Otherwise the result is
		// recomputed at the value's own scale, and a negative scale is multiplied back by
		// fact[-sc].
		long result = bigCobDecValue().setScale(0).unscaled18Digits(0);
		overflow[0] = (bigCobDecValue().precision() > 18);
		if (!overflow[0]) {
			int sc = bigCobDecValue().scale();
			result = bigCobDecValue().unscaled18Digits(sc);
			if (sc < 0) {
				result *= fact[-sc];
			}
		}
		return result;
	}
	
	/**
	 * Scratch target for the overflow flag when the caller ignores it. It is only written, never
	 * read.
	 */
	private static boolean dummy[] = new boolean[1];

	/**
	 * Return an internal unscaled long value representation.
	 * This representation don't span more than 18 digits
	 * so it can be used to make exact calculation.
	 * 
	 * @return a long representing the object value
	 */
	public long getUnscaledLong() {
		return getUnscaledLong(dummy);
	}

	/*
	 * For moving to a binary field. Write the bits of the double into the
	 * field of lenght len. It cut higher bits of the number when they
	 * don't fit in len bytes
	 */
	public void toBinaryByteArray(Memory array, int start, int len) {
		// Writes the low len bytes of the IEEE 754 bit pattern, most significant byte first. A len
		// of 8 stores the full double; a len of 4 stores only its low 32 bits.
		long n = Double.doubleToLongBits(dbValue);
		for (int i = len - 1; i > 0; i--) {
			array.put(start++, (byte) (n >>> (i << 3)));
		}
		array.put(start, (byte) (n & 0xFF));
	}

	/*
	 * For moving to a binary field. Write the bits of the double into the
	 * byte array for lenght len. It cut higher bits of the number when they
	 * don't fit in len bytes
	 */
	public void toBinaryByteArray(byte array[], int start, int len) {
		long n = Double.doubleToLongBits(dbValue);
		for (int i = len - 1; i > 0; i--) {
			array[start++] = (byte) (n >>> (i << 3));
		}
		array[start] = (byte) (n & 0xFF);
	}

	public final void roundUpIfNeeded(int scaleDiff) {
	}

	public int scale() {
		//... by now make no difference
		return -1;	
	}

	public int precision() {
		//... by now make no difference
		return -1;	
	}
	
	public void setSizeDigit(int intPart, int decPart) {
	};

	public int signum() {
		// NaN yields 0, since (int) of NaN is 0.
		return (int)Math.signum(dbValue);
	}

	public void negateMe() {
		dbValue = -dbValue;
	}

	public CobolNum negate() {
		return new CobolDouble(-dbValue);
	}

	// nothing to track for a double
	public void setSizeByteUnsigned(int nBytes) {
	}

	public void setSizeByteSigned(int nBytes) {
	}

	// CobolNum operations for NUMERIC MOVE 
	public void setScale(int scale, boolean rounding, boolean lenInBytes) {
		// Don't care about scale
	}

	// multiply or divide by a power of ten
	public void shift(int tenExp) {
		// shift(-2) divides by fact[2]; shift(3) multiplies by fact[3].
		if (tenExp < 0) {
			dbValue /= fact[-tenExp];
		} else {
			dbValue *= fact[tenExp];
		}
	}

	public String toString() {
		return Double.toString(dbValue);
	}

	/**
	 * Returns the value of the specified number as a <code>short</code>, which
	 * may involve rounding. 
	 */
	public int shortValue() {
		// A double cast to short narrows through int first, so 70000.0 becomes 4464. NaN becomes
		// 0.
		return (short)dbValue;
	}
	
	/**
	 * Returns the value of the specified number as an <code>int</code>, which
	 * may involve rounding. 
	 */
	public int intValue() {
		return (int)dbValue;
	}
	
	/**
	 * Returns the value of the specified number as a <code>long</code>, which
	 * may involve rounding. 
	 */
	public long longValue() {
		return (long)dbValue;
	}

	/**
	 * Returns the value of the specified number as a <code>short</code>, which
	 * may involve rounding. if round = true 
	 */
	public int shortValue(boolean round) {
		if (round) {
			// Math.round returns a long, and only its low 16 bits are kept.
			return (short)Math.round(dbValue);
		}
		return (short)dbValue;
	}
	
	/**
	 * Returns the value of the specified number as an <code>int</code>, which
	 * may involve rounding. if round = true 
	 */
	public int intValue(boolean round) {
		if (round) {
			return (int)Math.round(dbValue);
		}
		return (int)dbValue;
	}
	
	/**
	 * Returns the value of the specified number as a <code>long</code>, which
	 * may involve rounding. if round = true 
	 */
	public long longValue(boolean round) {
		if (round) {
			return Math.round(dbValue);
		}
		return (long)dbValue;
	}

	/**
	 * INTEGER function: the greatest integer not greater than the value.
	 */
	public CobolNum integerFunc() {
		return new CobolDouble(Math.floor(dbValue));
	}

	/**
	 * Truncates toward zero, so -2.5 gives -2, whereas integerFunc floors it to -3.
	 */
	public CobolNum integerPart() {
		if (dbValue < 0) {
			return new CobolDouble(Math.ceil(dbValue));
		}
		return new CobolDouble(Math.floor(dbValue));
	}
}
