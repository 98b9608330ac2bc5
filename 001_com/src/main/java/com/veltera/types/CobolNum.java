package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.math.BigCobolInt;
import com.veltera.rts.Memory;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A numeric value as compiled programs compute with it. The type code tells the holder apart:
 * 0 is an unscaled long with a scale of up to 18 digits (CobolVP18, CobolInt), 1 a decimal of up
 * to 36 digits (CobolVP31 over BigCobolDec), 2 a double (CobolDouble) and 3 a float (CobolFloat).
 * An operation between two values is done by the left operand, which picks the exact path from
 * the type of the right one; the static helpers below do the work shared by the five holders.
 * <p>
 * Long results that no longer fit in 18 digits are promoted to CobolVP31. A division by zero is
 * resolved by the dividend's own divideIntoMeByZero, so it follows the veltera.checkdiv setting
 * exactly as an in-place division does.
 */
public abstract class CobolNum implements Serializable {
	private static final long serialVersionUID = 123L;

	/**
	 * Powers of ten from 10^0 to 10^18.
	 */
	public static final long[] fact = new long[19];

	/**
	 * Powers of ten from 10^0 to 10^39, as doubles.
	 */
	public static final double[] factDouble = new double[40];

	/**
	 * The largest value of n digits, 10^n - 1, for n from 0 to 18.
	 */
	public static final long[] factMax = new long[19];

	/**
	 * The smallest value of n digits, -(10^n - 1), for n from 0 to 18.
	 */
	public static final long[] factMin = new long[19];

	/**
	 * For a binary field of n bytes (1 to 8): [0] the unsigned mask 2^(8n)-1, [1] the signed
	 * maximum 2^(8n-1)-1, [2] the bits above it (~[1]) that extend a negative value, [3] the sign
	 * bit 2^(8n-1).
	 */
	public static final long[][] factBytes = new long[9][4];

	/**
	 * For a binary field of n bytes (1 to 16): [0] the unsigned mask 2^(8n)-1, [1] the signed
	 * maximum 2^(8n-1)-1. A limit beyond 36 digits cannot be held: the mask is then -1 (all bits
	 * set, so masking keeps the value) and the maximum is 36 nines.
	 */
	public static final BigCobolInt[][] factBytesBigInt = new BigCobolInt[17][2];

	static {
		fact[0] = 1;
		for (int i = 1; i < fact.length; i++)
			fact[i] = fact[i - 1] * 10;
		for (int i = 0; i < fact.length; i++) {
			factMax[i] = fact[i] - 1;
			factMin[i] = -factMax[i];
		}
		for (int i = 0; i < factDouble.length; i++)
			factDouble[i] = Double.parseDouble("1E" + i);
		for (int n = 1; n <= 8; n++) {
			int bits = n << 3;
			// 1L << 64 is 1L in Java because the shift count is taken mod 64, so 8 bytes need the
			// all-ones -1 spelled out.
			factBytes[n][0] = (n == 8) ? -1L : (1L << bits) - 1;
			factBytes[n][1] = (n == 8) ? Long.MAX_VALUE : (1L << (bits - 1)) - 1;
			factBytes[n][2] = ~factBytes[n][1];
			// Likewise 1L << 63 is written as Long.MIN_VALUE to make the 8-byte case explicit.
			factBytes[n][3] = (n == 8) ? Long.MIN_VALUE : 1L << (bits - 1);
		}
		String nines = "999999999999999999999999999999999999";
		for (int n = 1; n < factBytesBigInt.length; n++) {
			String mask = BigInteger.ONE.shiftLeft(n << 3).subtract(BigInteger.ONE).toString();
			String max = BigInteger.ONE.shiftLeft((n << 3) - 1).subtract(BigInteger.ONE).toString();
			// 2^(8n)-1 has 37 or more digits from 15 bytes on (2^120 is about 1.3e36), so 15 and
			// 16 bytes get the -1 mask. 14 bytes, at 34 digits, keep their real mask.
			factBytesBigInt[n][0] = mask.length() <= 36 ? new BigCobolInt(mask) : new BigCobolInt(-1);
			// 2^119-1 still has 36 digits. Only 16 bytes (2^127, 39 digits) fall back to the
			// nines.
			factBytesBigInt[n][1] = new BigCobolInt(max.length() <= 36 ? max : nines);
		}
	}

	/**
	 * The undefined result of a decimal division by zero, and the decimal form of an infinite or
	 * NaN double: 10^31, which overflows every receiving item.
	 */
	public static final BigCobolDec OVERFLOW_BD = new BigCobolDec("10000000000000000000000000000000");

	/**
	 * The undefined result of a floating-point division by zero. Receiving items compare against
	 * this very instance to report a size error.
	 */
	public static final CobolNum INFINITY = new CobolDouble(Double.POSITIVE_INFINITY);

	/**
	 * 0 = CobolVP18/CobolInt, 1 = CobolVP31, 2 = CobolDouble, 3 = CobolFloat.
	 */
	public final byte type;

	/**
	 * The unscaled value of the type 0 holders.
	 */
	public long lnUnscValue;

	protected CobolNum(byte type) {
		this.type = type;
	}

	/* ---------------------------------------------------------------- factories */

	/**
	 * A new value of unscaled * 10^-scale. A negative scale multiplies the value out.
	 */
	public static CobolNum noo(long unscaled, int scale) {
		if (scale < 0) {
			// Example: noo(12, -2) becomes unscaled 1200 at scale 0.
			unscaled *= fact[-scale];
			scale = 0;
		}
		return new CobolVP18(unscaled, scale);
	}

	public static CobolNum noo(double value) {
		return new CobolDouble(value);
	}

	public static CobolNum noo(float value) {
		return new CobolFloat(value);
	}

	/**
	 * A copy of value, of the same holder class, that shares nothing with it.
	 */
	public static CobolNum noo(CobolNum value) {
		switch (value.type) {
		case 0:
			// CobolInt is tested first so that a copy keeps the integer holder rather than
			// becoming a CobolVP18.
			if (value instanceof CobolInt)
				return new CobolInt(value.lnUnscValue);
			return new CobolVP18(value.lnUnscValue, value.scale());
		case 1:
			// The decimal is copied so the new value shares no state with the old one.
			return new CobolVP31(new BigCobolDec(value.bigCobDecValue()));
		case 2:
			return new CobolDouble(value.doubleValue());
		default:
			return new CobolFloat(value.floatValue());
		}
	}

	/**
	 * An empty holder (value 0) for an item of totDigits digits, decDigits of them decimals: a
	 * CobolInt for an integer of up to 18 digits, a CobolVP18 up to 18 digits, else a CobolVP31.
	 */
	public static CobolNum get(int totDigits, int decDigits) {
		if (totDigits <= 18) {
			if (decDigits <= 0)
				return new CobolInt(0);
			return new CobolVP18(0, decDigits);
		}
		return new CobolVP31(new BigCobolDec(0L, decDigits));
	}

	/**
	 * Reads back the value of an edited item's text: its digits, the last decLen of them being
	 * the decimals (an edited item always shows exactly that many), negative when the text holds
	 * a minus sign, CR or DB. Insertion characters, currency signs, check protection and spaces
	 * are skipped, so "-   123.45", "$1,234.50CR" and "**12.34" all read. A text with no digit
	 * is 0.
	 */
	public static CobolNum get(String edited, int decLen) {
		StringBuilder digits = new StringBuilder(edited.length());
		boolean negative = false;
		int len = edited.length();
		for (int i = 0; i < len; i++) {
			char c = edited.charAt(i);
			// Character.digit also accepts non-ASCII decimal digits. They are stored as ASCII '0'
			// to '9' for the parse below.
			int d = Character.digit(c, 10);
			if (d >= 0) {
				digits.append((char) ('0' + d));
			} else if (c == '-') {
				negative = true;
			} else if (i + 1 < len) {
				char c1 = Character.toUpperCase(edited.charAt(i + 1));
				char c0 = Character.toUpperCase(c);
				if ((c0 == 'C' && c1 == 'R') || (c0 == 'D' && c1 == 'B'))
					negative = true;
			}
		}
		return valueOf(digits, negative, decLen);
	}

	/**
	 * The value of a string of decimal digits at the given scale.
	 */
	static CobolNum valueOf(CharSequence digits, boolean negative, int scale) {
		int n = digits.length();
		int i = 0;
		// Leading zeros are stripped but one digit is always kept, so "000" reads as 0. The
		// 18-digit limit below then counts significant digits only.
		while (i < n - 1 && digits.charAt(i) == '0')
			i++;
		String d = digits.subSequence(i, n).toString();
		if (d.length() == 0)
			d = "0";
		// 18 digits always fit in a long (10^18-1 is below 2^63).
		if (d.length() <= 18) {
			long u = Long.parseLong(d);
			return noo(negative ? -u : u, scale);
		}
		BigCobolDec bd = new BigCobolDec(new BigCobolInt(d), scale);
		// The BigCobolInt is built from the unsigned digits, so the sign is applied afterwards.
		if (negative)
			bd.negateMe();
		return new CobolVP31(bd);
	}

	/* ---------------------------------------------------------------- shared arithmetic */

	/**
	 * u1 * 10^-s1 + u2 * 10^-s2, at the larger scale.
	 */
	static CobolNum addLn(long u1, int s1, long u2, int s2) {
		int s = Math.max(s1, s2);
		int d1 = s - s1, d2 = s - s2;
		// Both scale steps stay within fact[18]; larger steps go to decimal.
		if (d1 <= 18 && d2 <= 18) {
			try {
				long sum = Math.addExact(Math.multiplyExact(u1, fact[d1]),
						Math.multiplyExact(u2, fact[d2]));
				// A sum of 19 digits is not kept in CobolVP18; the decimal path handles it.
				if (sum < fact[18] && sum > -fact[18])
					return new CobolVP18(sum, s);
			} catch (ArithmeticException ex) {
				// beyond a long: done in decimal below
			}
		}
		// Rebuilt from the unscaled operands, not the scaled ones.
		return addBd(new BigCobolDec(u1, s1), new BigCobolDec(u2, s2));
	}

	static CobolNum addBd(BigCobolDec bd1, BigCobolDec bd2) {
		// The decimal add may drop low digits of both operands near 36 digits, so it works on
		// copies.
		return new CobolVP31(new BigCobolDec(bd1).add(new BigCobolDec(bd2)));
	}

	/**
	 * u1 * 10^-s1 times u2 * 10^-s2, at the sum of the scales.
	 */
	static CobolNum multiplyLn(long u1, int s1, long u2, int s2) {
		int s = s1 + s2;
		// Example: 1.5 (15, 1) times 2.25 (225, 2) is 3375 at scale 3, which is 3.375.
		if (s <= 18) {
			try {
				long p = Math.multiplyExact(u1, u2);
				if (p < fact[18] && p > -fact[18])
					return new CobolVP18(p, s);
			} catch (ArithmeticException ex) {
				// beyond a long: done in decimal below
			}
		}
		return multiplyBd(new BigCobolDec(u1, s1), new BigCobolDec(u2, s2));
	}

	static CobolNum multiplyBd(BigCobolDec bd1, BigCobolDec bd2) {
		return new CobolVP31(bd1.multiply(bd2));
	}

	/**
	 * u1 * 10^-s1 divided by u2 * 10^-s2, to the given scale: truncated, or rounded half away
	 * from zero. A zero divisor is resolved as the dividend's divideIntoMeByZero does it.
	 */
	static CobolNum divideLn(boolean checkdivbyzero, long u1, int s1, long u2, int s2,
			int scale, boolean rounding) {
		if (u2 == 0)
			return divideByZero(checkdivbyzero, new CobolVP18(u1, s1));
		// The quotient's unscaled value is u1 * 10^e / u2. Example: 1.00 / 3 to scale 4 has e = 2,
		// so 10000 / 3 = 3333, which is 0.3333.
		int e = scale + s2 - s1;
		if (scale >= 0 && scale <= 18 && e <= 18 && e >= -18) {
			try {
				long num = u1, den = u2;
				if (e > 0)
					num = Math.multiplyExact(u1, fact[e]);
				else if (e < 0)
					den = Math.multiplyExact(u2, fact[-e]);
				long q = num / den;
				long r = num % den;
				if (rounding && r != 0) {
					long ar = Math.abs(r);
					// This is 2|r| >= |den| written without doubling r, which could overflow. The
					// direction comes from the operand signs because q may be 0 (-1 / 3 rounds to
					// -0.3333... only by those signs).
					if (ar >= Math.abs(den) - ar)
						q += ((num < 0) != (den < 0)) ? -1 : 1;
				}
				// Tested after rounding, since rounding can carry the quotient into a 19th digit.
				if (q < fact[18] && q > -fact[18])
					return new CobolVP18(q, scale);
			} catch (ArithmeticException ex) {
				// beyond a long: done in decimal below
			}
		}
		return divideBd(checkdivbyzero, new BigCobolDec(u1, s1), new BigCobolDec(u2, s2),
				scale, rounding);
	}

	static CobolNum divideBd(boolean checkdivbyzero, BigCobolDec bd1, BigCobolDec bd2,
			int scale, boolean rounding) {
		if (bd2.isZero())
			return divideByZero(checkdivbyzero, new CobolVP31(new BigCobolDec(bd1)));
		return new CobolVP31(bd1.divide(bd2, scale,
				rounding ? BigCobolDec.ROUND_HALF_UP : BigCobolDec.ROUND_DOWN));
	}

	/**
	 * A double quotient. Scale and rounding do not apply to a floating-point result; an
	 * undefined (infinite) result of a zero divisor is INFINITY.
	 */
	static CobolNum divideDouble(boolean checkdivbyzero, double d1, double d2,
			int scale, boolean rounding) {
		// True for -0.0 as well. scale and rounding are not used on this path.
		if (d2 == 0)
			return divideByZero(checkdivbyzero, new CobolDouble(d1));
		return new CobolDouble(d1 / d2);
	}

	static CobolNum divideFloat(boolean checkdivbyzero, float f1, float f2,
			int scale, boolean rounding) {
		if (f2 == 0)
			return divideByZero(checkdivbyzero, new CobolFloat(f1));
		return new CobolFloat(f1 / f2);
	}

	private static CobolNum divideByZero(boolean checkdivbyzero, CobolNum dividend) {
		dividend.divideIntoMeByZero(checkdivbyzero);
		// An infinite double or float result is swapped for the shared INFINITY. Receivers detect
		// a size error by that identity.
		if ((dividend.type == 2 || dividend.type == 3)
				&& Double.isInfinite(dividend.doubleValue()))
			return INFINITY;
		return dividend;
	}

	static int compareLn(long u1, int s1, long u2, int s2) {
		if (s1 != s2) {
			int s = Math.max(s1, s2);
			int d1 = s - s1, d2 = s - s2;
			// A scale gap of more than 18 cannot be closed with a long.
			if (d1 > 18 || d2 > 18)
				return compareBd(new BigCobolDec(u1, s1), new BigCobolDec(u2, s2));
			try {
				u1 = Math.multiplyExact(u1, fact[d1]);
				u2 = Math.multiplyExact(u2, fact[d2]);
			} catch (ArithmeticException ex) {
				return compareBd(new BigCobolDec(u1, s1), new BigCobolDec(u2, s2));
			}
		}
		// At equal scales the unscaled values compare directly.
		return u1 < u2 ? -1 : (u1 > u2 ? 1 : 0);
	}

	static int compareBd(BigCobolDec bd1, BigCobolDec bd2) {
		// Comparing at different scales subtracts, which may rescale both operands near 36
		// digits, so it works on copies.
		return Integer.signum(new BigCobolDec(bd1).compareTo(new BigCobolDec(bd2)));
	}

	static int evalCompare(double diff) {
		// A NaN difference compares as 0, equal.
		return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	}

	static int evalCompare(float diff) {
		return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	}

	/**
	 * The unscaled value u at scale fromScale brought to toScale. Dropped decimals are truncated,
	 * or rounded half away from zero. Raising the scale keeps the low 18 digits, unless the item
	 * is sized in bytes (lenInBytes), whose value may use the whole long.
	 */
	static long computeUnscValue(long u, int fromScale, int toScale, boolean rounding,
			boolean lenInBytes) {
		int diff = toScale - fromScale;
		if (diff == 0)
			return u;
		if (diff < 0) {
			diff = -diff;
			if (rounding)
				u = roundUpIfNeeded(u, diff);
			// No long has 19 or more digits below the point, so dropping more than 18 leaves 0.
			return diff > 18 ? 0 : u / fact[diff];
		}
		if (diff > 18)
			return 0;
		if (lenInBytes)
			return u * fact[diff];
		// The high digits are cut first so the result stays within 18 digits. Example: u = 123
		// raised by 16 gives 23 * 10^16.
		return (u % fact[18 - diff]) * fact[diff];
	}

	/**
	 * Adds half a unit of the digit scaleDiff places up, away from zero, so that dropping those
	 * scaleDiff digits afterwards rounds instead of truncating: 1235 with scaleDiff 1 gives 1240.
	 */
	public static long roundUpIfNeeded(long u, int scaleDiff) {
		// 5 * 10^18 (scaleDiff 19) is the largest half that fits a long. Steps outside 1..19 leave
		// u unchanged.
		if (scaleDiff <= 0 || scaleDiff > 19)
			return u;
		long half = 5 * fact[scaleDiff - 1];
		return u < 0 ? u - half : u + half;
	}

	/**
	 * Whether u * 10^-scale has more than intLen integer digits.
	 */
	public static boolean isLongOverflow(long u, int scale, int intLen) {
		// An intLen outside 0..18 never reports overflow here.
		if (intLen > 18 || intLen < 0)
			return false;
		long ip;
		if (scale > 18) {
			// Below 10^19 in magnitude, any long has integer part 0 at a scale over 18.
			ip = 0;
		} else if (scale >= 0) {
			ip = u / fact[scale];
		} else {
			// Zero never overflows. A nonzero value times more than 10^18, or a product beyond a
			// long, always has more than 18 digits.
			if (u == 0)
				return false;
			if (-scale > 18)
				return true;
			try {
				ip = Math.multiplyExact(u, fact[-scale]);
			} catch (ArithmeticException ex) {
				return true;
			}
		}
		// Example: 123.45 (12345, scale 2) with intLen 2 gives 123 >= 100, which is an overflow.
		return ip >= fact[intLen] || ip <= -fact[intLen];
	}

	/**
	 * Whether u, brought to the receiving scale (scaleDiff digits dropped, or added when
	 * negative), needs more than nBytes bytes. An unsigned receiver holds the magnitude.
	 */
	static boolean isLongOverflowByte(long u, int nBytes, boolean signed, int scaleDiff) {
		long v = u;
		if (scaleDiff > 0) {
			v = scaleDiff > 18 ? 0 : u / fact[scaleDiff];
		} else if (scaleDiff < 0) {
			if (u == 0)
				return false;
			if (-scaleDiff > 18)
				return true;
			try {
				v = Math.multiplyExact(u, fact[-scaleDiff]);
			} catch (ArithmeticException ex) {
				return true;
			}
		}
		if (nBytes >= 8)
			return false;
		if (signed)
			return v > factBytes[nBytes][1] || v < -factBytes[nBytes][1] - 1;
		// Unsigned, the magnitude may reach 2^(8n)-1 in either sign, for two bytes +-65535.
		return v > factBytes[nBytes][0] || v < -factBytes[nBytes][0];
	}

	/**
	 * The number of decimal digits of u; 0 has one digit.
	 */
	static int getNumDigits(long u) {
		if (u < 0) {
			// Negating Long.MIN_VALUE leaves it negative, so its 19 digits are returned directly.
			if (u == Long.MIN_VALUE)
				return 19;
			u = -u;
		}
		int n = 1;
		// The bound stops at fact[18]: any value of 10^18 or more has 19 digits.
		while (n < 19 && u >= fact[n])
			n++;
		return n;
	}

	/**
	 * Writes u * 10^-scale as text in the encoded digits: a minus code when negative, the
	 * integer digits, then the decimal point code and scale decimals. A value below 1 has no
	 * integer digit (".05"), as BigCobolDec writes it. Returns the number of bytes written.
	 */
	static int toByteArray(long u, int scale, byte[] buf) {
		byte[] enc = NumericVar.encoded_digits;
		String d = Long.toString(u);
		int p = 0;
		int start = 0;
		if (d.charAt(0) == '-') {
			// Index 10 is the minus code and index 11 the decimal point code, as the method
			// comment describes.
			buf[p++] = enc[10];
			start = 1;
		}
		int nd = d.length() - start;
		if (scale <= 0) {
			for (int i = start; i < d.length(); i++)
				buf[p++] = enc[d.charAt(i) - '0'];
			// A negative scale appends -scale zeros, except to 0. Example: 12 at scale -2 is
			// "1200".
			for (int i = scale; i < 0 && u != 0; i++)
				buf[p++] = enc[0];
		} else if (nd > scale) {
			// The point falls scale digits from the right: -12345 at scale 2 is "-123.45".
			int ip = d.length() - scale;
			for (int i = start; i < ip; i++)
				buf[p++] = enc[d.charAt(i) - '0'];
			buf[p++] = enc[11];
			for (int i = ip; i < d.length(); i++)
				buf[p++] = enc[d.charAt(i) - '0'];
		} else {
			// Below 1, the point comes first and the zeros are padded to scale digits: 5 at scale
			// 2 is ".05".
			buf[p++] = enc[11];
			for (int i = nd; i < scale; i++)
				buf[p++] = enc[0];
			for (int i = start; i < d.length(); i++)
				buf[p++] = enc[d.charAt(i) - '0'];
		}
		return p;
	}

	static double doubleValue(long u, int scale) {
		if (scale >= 0)
			return scale < factDouble.length ? u / factDouble[scale] : u / Math.pow(10, scale);
		return -scale < factDouble.length ? u * factDouble[-scale] : u * Math.pow(10, -scale);
	}

	static float floatValue(long u, int scale) {
		return (float) doubleValue(u, scale);
	}

	/* ---------------------------------------------------------------- helpers on any value */

	/**
	 * Sets the value to unscaled * 10^-scale.
	 */
	public void set(long unscaled, int scale) {
		set(unscaled, scale, false);
	}

	/**
	 * Brings the value to the given scale, truncating dropped decimals.
	 */
	public void setScale(int scale) {
		setScale(scale, false, false);
	}

	/**
	 * The quotient with one digit more than the divisor's beyond this value's scale, which
	 * keeps a division by a power of ten exact; truncated.
	 */
	public CobolNum divide(boolean checkdivbyzero, CobolNum val) {
		// A negative scale counts as 0 and the precision as at least 1. Example: a dividend at
		// scale 2 and a divisor of precision 3 give a quotient at scale 5.
		return divide(checkdivbyzero, val, Math.max(scale(), 0) + Math.max(val.precision(), 1),
				false);
	}

	public boolean isNegative() {
		return signum() < 0;
	}

	/* ---------------------------------------------------------------- implemented by the holders */

	public abstract float floatValue();

	public abstract double doubleValue();

	public abstract BigDecimal bigDecimalValue();

	public abstract BigCobolDec bigCobDecValue();

	/**
	 * Sets the value to nLong * 10^-nScale; an integer holder rounds away the decimals when
	 * rounding.
	 */
	public abstract CobolNum set(long nLong, int nScale, boolean rounding);

	public abstract CobolNum set(BigCobolDec bd);

	public abstract CobolNum set(double db);

	public abstract CobolNum set(float fl);

	/**
	 * Sets the value from val, rounded or truncated to this holder; lenInBytes tells an item
	 * sized in bytes, whose value may use the whole binary range.
	 */
	public abstract CobolNum set(CobolNum val, boolean rounded, boolean lenInBytes);

	public abstract CobolNum add(CobolNum val);

	public abstract void addToMe(short i);

	public abstract void addToMe(int i);

	public abstract void addToMe(long i);

	public abstract void subFromMe(short i);

	public abstract void subFromMe(int i);

	public abstract void subFromMe(long i);

	public abstract void multiplyByMe(short i);

	public abstract void multiplyByMe(int i);

	public abstract void multiplyByMe(long i);

	public abstract void divideIntoMe(boolean checkdivbyzero, short i);

	public abstract void divideIntoMe(boolean checkdivbyzero, int i);

	public abstract void divideIntoMe(boolean checkdivbyzero, long i);

	/**
	 * The result of a division of this value by zero, set in place as veltera.checkdiv asks
	 * when checkdivbyzero: 1 throws DivideByZeroException, 2 gives 0, 3 keeps the dividend, and
	 * any other setting gives the undefined result; negative settings also log.
	 */
	public abstract void divideIntoMeByZero(boolean checkdivbyzero);

	public abstract CobolNum add1();

	public abstract CobolNum subtract(CobolNum val);

	public abstract CobolNum subtract1();

	public abstract CobolNum multiply(CobolNum val);

	/**
	 * The product kept to 36 digits.
	 */
	public abstract CobolNum multiply36(CobolNum val);

	/**
	 * The quotient to the given scale, truncated or rounded.
	 */
	public abstract CobolNum divide(boolean checkdivbyzero, CobolNum val, int scale,
			boolean rounding);

	/**
	 * The digits of the magnitude right-aligned in len bytes, zero-filled on the left, higher
	 * digits that do not fit dropped.
	 */
	public abstract void toCobolByteArray(byte[] target, int len, byte[] encoded_digits);

	/**
	 * The value as text ([-]digits[.digits]) in the encoded digits; returns its length.
	 */
	public abstract int toByteArray(byte[] target);

	/**
	 * Whether this value has more integer digits than a receiving holder dest can keep with
	 * destIntPart integer digits.
	 */
	public abstract boolean isOverflow(CobolNum dest, int destIntPart);

	/**
	 * Whether this value, at the scale of dest, needs more than nBytes bytes.
	 */
	public abstract boolean isOverflowByte(CobolNum dest, int nBytes, boolean signed);

	public abstract int compareTo(CobolNum val);

	public abstract int compareTo(long val, int scale);

	/**
	 * The unscaled value as a long; overflow[0] tells whether it needed more than 18 digits.
	 */
	public abstract long getUnscaledLong(boolean[] overflow);

	public abstract long getUnscaledLong();

	/**
	 * The unscaled value in two's complement, big-endian, in len bytes from start.
	 */
	public abstract void toBinaryByteArray(Memory target, int start, int len);

	public abstract void toBinaryByteArray(byte[] target, int start, int len);

	/**
	 * Keeps the low intPart + decPart digits (the value must be at scale decPart).
	 */
	public abstract void setSizeDigit(int intPart, int decPart);

	public abstract void setSizeByteUnsigned(int nBytes);

	public abstract void setSizeByteSigned(int nBytes);

	public abstract void setScale(int scale, boolean rounding, boolean lenInBytes);

	public abstract void roundUpIfNeeded(int scaleDiff);

	public abstract int scale();

	public abstract int precision();

	public abstract int signum();

	public abstract void negateMe();

	public abstract CobolNum negate();

	/**
	 * Multiplies by 10^tenExp, or divides (truncating) when it is negative.
	 */
	public abstract void shift(int tenExp);

	public abstract String toString();

	public abstract int shortValue();

	public abstract int intValue();

	public abstract long longValue();

	public abstract int shortValue(boolean rounding);

	public abstract int intValue(boolean rounding);

	public abstract long longValue(boolean rounding);

	/**
	 * The INTEGER function: the greatest integer not above the value.
	 */
	public abstract CobolNum integerFunc();

	/**
	 * The INTEGER-PART function: the value truncated toward zero.
	 */
	public abstract CobolNum integerPart();
}
