/*
 * Holds a signed integer of up to 36 decimal digits as a sign flag and four base-10^9 limbs, least
 * significant first, with uvi marking the top limb in use. Static helpers do the limb arithmetic
 * on raw arrays with an explicit top index and return the new top index, and the instance methods
 * wrap them for addition, subtraction, multiplication, truncating division, decimal shifts and
 * digit truncation. Sums, products and left shifts that outgrow four limbs lose their high part
 * without error, while parsing text reports overflow. Conversions run to and from two's complement
 * bytes and 16-bit chars, the latter backing the bitwise AND, and to decimal text or
 * caller-supplied digit codes. A zero may carry the negative flag until isNegative or normalize
 * clears it.
 */
package com.veltera.math;

import java.io.Serializable;

public class BigCobolInt 
		implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Base of each limb of value[]: every stored limb stays in 0..999,999,999, so one limb holds
	 * nine decimal digits and a limb product plus carries still fits in a long.
	 */
	static final long VALUPLIMIT = 1000000000L;
	static final String VALUPLIMITSTR = Long.toString(VALUPLIMIT);
	/**
	 * Nine, the digit count of VALUPLIMIT less one; with four limbs MAX_PRECISION is 36 digits.
	 */
	static final int MAXDECDIGITS = VALUPLIMITSTR.length() - 1;
	static final int NDIGITS = 4;
	static final int MAX_PRECISION = NDIGITS * MAXDECDIGITS;
	/**
	 * ZEROFILL[p] holds 9 - p zeros, the padding toString puts before an inner limb of p digits:
	 * for p = 1 the substring from index 2 of the ten-character literal gives eight zeros, and
	 * ZEROFILL[9] is empty. Index 0 stays null, which precision never returns.
	 */
	static final String ZEROFILL[] = new String[MAXDECDIGITS + 1];
	/**
	 * TENPOW[k] is 10 to the k for k in 0..9; 10^9 still fits in an int.
	 */
	static final int TENPOW[] = new int[MAXDECDIGITS + 1];
	/**
	 * Index of the minus sign code in the encoded_digits tables passed to the byte writers;
	 * indices 0..9 hold the digit codes.
	 */
	static final int MINUS = 10;
	static final int POINT = 11;
	static {
		for(int i = 1; i <= MAXDECDIGITS; i++) {
			ZEROFILL[i] = "1000000000".substring(i+1);
		}
		TENPOW[0] = 1;
		for(int i = 1; i <= MAXDECDIGITS; i++) {
			TENPOW[i] = 10 * TENPOW[i-1];
		}
	}
	public static void main(String argv[]) {
    }
    /**
     * Magnitude limbs, least significant first; limbs above uvi are expected to be zero, since
     * doubleValue, hashCode and the array-wide copies read all four.
     */
    protected int value[] = new int[NDIGITS];
    /**
     * Sign kept apart from the magnitude, so a zero can carry it.
     */
    protected boolean negative;
    protected int uvi; // index of the most significant used element of value[]

    public BigCobolInt() {
    }
    /**
     * Reads vLen big-endian bytes from v0; when signed and the first byte is negative they are
     * two's complement, so they are negated into a fresh array (invert each byte, add one,
     * carrying from the last byte) and the sign is set. The magnitude is then built as value * 256
     * + byte: {0x01, 0x00} gives 1 then 256, and signed {0xFF} gives -1.
     */
    public BigCobolInt(byte[] v, int v0, int vLen, boolean signed) {
        if(signed && v[v0] < 0) {
            byte newval[] = new byte[vLen];
            int inter = 1;
            for(int i = vLen-1, j = i + v0; i >= 0; i--, j--) {
                inter += (~v[j] & 0xff);
                newval[i] = (byte)inter;
                inter >>= 8;
            }
			v = newval;
            v0 = 0;
            negative = true;
        }
        uvi = oneDigitAdd(value, uvi, v[v0] & 0xff, value);
        for(int i = v0+1, end = v0 + vLen; i < end; i++) {
			// Once a multiply carries past the fourth limb, oneDigitMultiply returns value.length,
			// the remaining bytes are ignored, and the clamp after the loop pulls uvi back to 3.
			if(uvi >= value.length) break;
			uvi = oneDigitMultiply(value, uvi, 256, value);
			if(uvi < value.length) {
				uvi = oneDigitAdd(value, uvi, v[i] & 0xff, value);
			}
        }
		if(uvi == value.length) --uvi;
    }
	public BigCobolInt(BigCobolInt bcn) {
		negative = bcn.negative;
		uvi = bcn.uvi;
		value[0] = bcn.value[0];
		value[1] = bcn.value[1];
		value[2] = bcn.value[2];
		value[3] = bcn.value[3];
	}
	public BigCobolInt(int i) {
		if(i < 0) {
			negative = true;
			// Negating Integer.MIN_VALUE leaves it negative; its magnitude is read as unsigned below.
			i = -i;
		}
		// The else branch also takes Integer.MIN_VALUE, still negative here. Example: 1234567890
		// splits into value[0] = 234567890 and value[1] = 1.
		if(i >= 0 && i < VALUPLIMIT) {
			value[0] = i;
		} else {
			uvi = 1;
			value[0] = (int)(Integer.toUnsignedLong(i) % VALUPLIMIT);
			value[1] = (int)(Integer.toUnsignedLong(i) / VALUPLIMIT);
		}
	}
	public BigCobolInt(long l) {
		if(l < 0) {
			negative = true;
			// Long.MIN_VALUE stays negative after negation; its magnitude is read as unsigned below.
			l = -l;
		}
		if(l >= 0 && l < VALUPLIMIT) {
			value[0] = (int)l;
		} else {
			// Example: Long.MIN_VALUE read unsigned is 9223372036854775808; 854775808 goes to
			// value[0], and the quotient 9223372036 is at least 10^9, so it splits again into
			// value[1] = 223372036 and value[2] = 9 with uvi = 2.
			value[0] = (int)Long.remainderUnsigned(l, VALUPLIMIT);
			l = Long.divideUnsigned(l, VALUPLIMIT);
			if(l < VALUPLIMIT) {
				++uvi;
				value[1] = (int)l;
			} else {
				uvi += 2;
				value[1] = (int)(l % VALUPLIMIT);
				value[2] = (int)(l / VALUPLIMIT);
			}
		}
	}
	public BigCobolInt(String val) {
		parseInt(this, val);
	}
	/**
	 * Fills Return from the text, reading right to left and packing 9 digits into each limb.
	 * Parsing stops at the first non-digit; a '-' in first place sets the sign and anything else
	 * is an error. Digits that do not fit are reported as overflow only after the rest is stored.
	 */
	public static BigCobolInt parseInt(BigCobolInt Return, String val) {
		// Letters map to 10 and up, but with base 10 they fail the range check below like any
		// other non-digit.
		int base = 10;
		int c;
		long inter = 0;
		long fact = 1;
		NumberFormatException exception = null;
		int len = val.length();

		// Fast path for illegal input
		Return.setZero();
		if (len == 0) {
			throw new NumberFormatException("zero length");
		}

		int i = len - 1;
		// fact is the place value of the current character within the limb being filled; it runs
		// from 1 up to 10^9.
		for(inter = 0, fact = 1; i >= 0; i--, fact *= 10) {
			if((c = val.charAt(i)) <= '9') {
				c -= '0';
			} else if(c <= 'Z') {
				c += 10 - 'A';
			} else if(c <= 'z') {
				c += 10 - 'a';
			}
			if(c >= 0 && c < base) {
				inter += c * fact;
				// At the tenth digit of a group fact is 10^9: the nine low digits go to the next
				// limb, and the tenth digit, left in inter by the division, starts the next group
				// with fact reset to 1 and then 10 after the loop step. For "1234567890" value[0]
				// gets 234567890 and the leftover 1 is stored in value[1] after the loop.
				if(fact < VALUPLIMIT) continue;
				// All four limbs are filled: non-zero digits beyond 36 record an overflow, while
				// extra leading zeros are accepted.
				if(Return.uvi == Return.value.length) {
					if(inter != 0 && exception == null) {
						exception = new NumberFormatException("overflow: " + val);
					}
				} else {
					Return.value[Return.uvi++] = (int)(inter % fact);
				}
				inter /= fact;
				fact = 1;
			} else {
				// A non-digit ends the scan; only a '-' at index 0 is allowed, and this error
				// replaces any overflow already recorded.
				if(val.charAt(i) != '-' || i != 0) {
					exception = new NumberFormatException("For input string: \"" + val + "\"");
				}
				break;
			}
		}
		// Stores the partial top group; when it is zero, uvi had already been advanced past the
		// last stored limb and is stepped back.
		if (inter > 0) {
			if(Return.uvi == Return.value.length) {
				if(inter != 0 && exception == null) {
					exception = new NumberFormatException("overflow: " + val);
				}
				--Return.uvi;
			} else {
				Return.value[Return.uvi] = (int)inter;
			}
		} else {
			if(Return.uvi > 0) --Return.uvi;
		}

		// Finally, assign sign to result
		if (i >= 0 && val.charAt(i) == '-') {
			Return.negative = true;
		}
		Return.adjustUvi();

		// Return keeps what was stored even when an exception is thrown, so on overflow a caller
		// that catches it sees the low 36 digits.
		if(exception != null) {
			throw exception;
		}
		return Return;
	}
	/**
	 * Multiplies (tenExp > 0) or divides (tenExp < 0) the magnitude in avalue[0..auvi] by 10 to
	 * the |tenExp| in place and returns the new top index, leaving the sign alone. Whole limbs
	 * move for each nine powers, then the rest goes through oneDigitMultiply or oneDigitDivide;
	 * digits pushed past the fourth limb are lost and division truncates.
	 */
	public static final
	int shift(int[] avalue, int auvi,
				int tenExp) {
		if(tenExp > 0) {
			while(tenExp > MAXDECDIGITS) {
				// Growing past the last limb keeps auvi at 3, so the loop below overwrites the top
				// limb and its digits are dropped.
				if(++auvi == avalue.length) --auvi;
				// shift whole values left
				for(int i = auvi; i > 0; i--) {
					avalue[i] = avalue[i - 1];
				}
				avalue[0] = 0;
				tenExp -= MAXDECDIGITS;
			}
			if(tenExp > 0) {
				// tenExp is now 1..9, within TENPOW; a carry past the top limb makes
				// oneDigitMultiply return avalue.length, which is pulled back here.
				auvi = oneDigitMultiply(avalue, auvi, TENPOW[tenExp], avalue);
				if(auvi == avalue.length) --auvi;
			}
		} else if(tenExp < 0) {
			tenExp *= -1;
			// Example: limbs [567890123, 1234] with tenExp -10 lose limb 0, leaving 1234, and the
			// remaining divide by 10 gives 123, which is 1234567890123 / 10^10 truncated.
			while(tenExp > MAXDECDIGITS) {
				if(--auvi < 0) {
					avalue[0] = 0;
					return 0;
				}
				// shift whole values right
				int i;
				for(i = 0; i <= auvi; i++) {
					avalue[i] = avalue[i + 1];
				}
				avalue[i] = 0;
				tenExp -= MAXDECDIGITS;
			}
			if(tenExp > 0) {
				auvi = oneDigitDivide(avalue, auvi, TENPOW[tenExp], avalue, null);
				if(auvi == avalue.length) --auvi;
			}
		}
		return auvi;
	}
	public final void shift(int tenExp) {
		uvi = shift(value, uvi, tenExp);
	}

	public static final
	int precision(int intg) {
		if(intg < 10000) {
			if(intg < 100) {
				if(intg < 10) return 1;
				return 2;
			} else if(intg < 1000) {
				return 3;
			}
			return 4;
		} else {
			if(intg < 1000000) {
				if(intg < 100000) return 5;
				return 6;
			} else if(intg < 100000000) {
				if(intg < 10000000) return 7;
				return 8;
			}
			return 9;
		}
	}
	public int precision() {
		// Relies on value[uvi] being non-zero; limbs [567890123, 1234] give 4 + 9 = 13 digits.
		return precision(value[uvi]) + uvi * MAXDECDIGITS;
	}

	public BigCobolInt set(BigCobolInt bcn) {
		negative = bcn.negative;
		uvi = bcn.uvi;
		value[0] = bcn.value[0];
		value[1] = bcn.value[1];
		value[2] = bcn.value[2];
		value[3] = bcn.value[3];
		return this;
	}
	public BigCobolInt setZero() {
		negative = false;
		uvi = 0;
		value[0] = 0;
		value[1] = 0;
		value[2] = 0;
		value[3] = 0;
		return this;
	}
	/**
	 * Adds a1 and a2 limb by limb over 0..uvi into result, which may be a1 itself; both limbs are
	 * below 10^9 so the carry is at most 1. A final carry goes into limb uvi + 1, whose index is
	 * returned; at uvi = 3 there is no room and the sum wraps modulo 10^36.
	 */
	private static final
	int absAdd(int[] a1, int[] a2, int[] result, int uvi) {
		int i;
		long inter = 0;
		for(i = 0; i <= uvi; i++) {//assumed: (a1 is native array) a1.length == a2.length
			inter += a1[i];
			inter += a2[i];
			if(inter >= VALUPLIMIT) {
				inter %= VALUPLIMIT;
				result[i] = (int)inter;
				inter = 1; //carry on the next
			} else {
				result[i] = (int)inter;
				inter = 0;
			}
		}
		if(inter != 0 && i < result.length) {
			result[i] = (int)inter;
			return i;
		}
		return uvi;
	}
	/**
	 * Subtracts smaller from bigger over 0..uvi with borrow into result, where bigger's magnitude
	 * must not be below smaller's. Returns the highest non-zero result limb, or 0 for a zero
	 * difference; a negative step always leaves a non-zero limb after adding 10^9. Example: [0, 1]
	 * minus [1] gives 999999999 and a borrow that cancels the 1, returning 0.
	 */
	private static final
	int absSub(final int[] bigger, final int[] smaller, final int[] result, int uvi) {
		int i, Return;
		long inter = 0;
		Return = 0; // trailing digits neutralized
		for(i = 0; i <= uvi; i++) {//assumed: (a1 is native array) a1.length == a2.length
			inter += bigger[i];
			inter -= smaller[i];
			if(inter != 0) {
				Return = i; // set actual trailing digit
				if(inter < 0) {
					inter += VALUPLIMIT;
					result[i] = (int)inter;
					inter = -1; //carry on the next
				} else {
					result[i] = (int)inter;
					inter = 0;
				}
			} else {
				result[i] = 0;
			}
		}
		return Return;
	}
	/**
	 * Multiplies two magnitudes into result, which must start zeroed because absMul_ accumulates
	 * into it. The top index is at least uvi1 + uvi2; when that does not fit, the product is
	 * formed in a larger scratch array and only its low four limbs are copied back with top index
	 * 3.
	 */
	static final
	int absMul(int[] f1, int uvi1,
				 int[] f2, int uvi2, int[] result) {
		int Return = uvi1 + uvi2;

		if(Return >= result.length) {
			int bigResult[] = new int[Return + 1];
			Return = absMul_(f1, uvi1, f2, uvi2, bigResult, Return);
			Return = result.length - 1;
			for(int i = 0; i <= Return; i++) {
				result[i] = bigResult[i];
			}
		} else {
			Return = absMul_(f1, uvi1, f2, uvi2, result, Return);
		}
		return Return;
	}
	/**
	 * Each f1 limb times every f2 limb is added into result[i + j] with a running carry, staying
	 * below 2^63. A row's carry is assigned to result[i + uvi2 + 1], which no earlier row has
	 * written. The last row runs apart so that its carry, when it fits, raises the returned top
	 * index by one.
	 */
	private static final
	int absMul_(int[] f1, int uvi1,
				  int[] f2, int uvi2, int[] result, int Return) {
		int i, j;
		long inter = 0;
		long carry = 0;

		for(i = 0; i < uvi1; i++) {
			for(j = 0; j <= uvi2; j++) {
				inter = f1[i];
				inter *= f2[j];
				inter += carry;
				inter += result[i+j];
				if(inter >= VALUPLIMIT) {
					carry = inter;
					carry /= VALUPLIMIT;
					inter %= VALUPLIMIT;
					result[i+j] = (int)inter;
				} else {
					carry = 0;
					result[i+j] = (int)inter;
				}
			}
			if(carry != 0) {
				if(i+j < result.length) {
					result[i+j] = (int)carry;
				}
				carry = 0;
			}
		}
		for(j = 0; j <= uvi2; j++) {
			inter = f1[i];
			inter *= f2[j];
			inter += carry;
			inter += result[i+j];
			if(inter >= VALUPLIMIT) {
				carry = inter;
				carry /= VALUPLIMIT;
				inter %= VALUPLIMIT;
				result[i+j] = (int)inter;
			} else {
				carry = 0;
				result[i+j] = (int)inter;
			}
		}
		if(carry != 0) {
			if(i+j < result.length) {
				result[i+j] = (int)carry;
				++Return;
			}
		}
		return Return;
	}
	/**
	 * The result's sign orders the two magnitudes; it is not limited to -1, 0 or 1. When top
	 * indices differ, the extra high limbs of the longer one are checked, and if all are zero the
	 * indices are levelled and limbs are compared from the top down.
	 */
	protected static final
	int absCompareTo(final int[] t_value, int t_uvi,
				   	   final int[] b_value, int b_uvi) {
		int i, diff;
		diff = t_uvi - b_uvi;
		if(diff < 0) {
			for(; b_uvi > t_uvi; --b_uvi) {
				if(b_value[b_uvi] != 0) {
					return diff;
				}
			}
		} else if(diff > 0) {
			for(; t_uvi > b_uvi; --t_uvi) {
				if(t_value[t_uvi] != 0) {
					return diff;
				}
			}
		}
		for(i = t_uvi; i >= 0; i--) {		
			if((diff = t_value[i] - b_value[i]) != 0) {
				return diff;
			}
		}
		return 0;
	}
	public final int absCompareTo(BigCobolInt bcn) {
		return absCompareTo(value, uvi, bcn.value, bcn.uvi);
	}
	public final boolean isZero() {
		for(int i = uvi; i >= 0; i--) {
			if(value[i] != 0) {
				return false;
			}
		}
		return true;
	}
	public final int signum() {
		return isZero() ? 0 : negative ? -1 : 1;
	}
	public final boolean isNegative() { //removing minus zero!!!
		if(negative && isZero()) {
			negative = false;
		}
		return negative;
	}
	/**
	 * Orders by sign first, a zero counting as non-negative through isNegative, which may clear
	 * this sign. For two negatives the magnitude order is reversed: -5 against -3 gives a positive
	 * absCompareTo and so a negative result.
	 */
	public int compareTo(BigCobolInt bcn) {
		return
		isNegative() ?
			bcn.isNegative() ?
				-absCompareTo(bcn)
			: -1
		: bcn.isNegative() ? 1
			: absCompareTo(bcn);
	}
	/**
	 * Adds bcn taken with sign bcn_negative. Equal signs add magnitudes; otherwise the smaller
	 * magnitude is subtracted from the larger and the result takes the larger one's sign, so 3
	 * plus -5 subtracts 3 from 5 and flips this to negative, giving -2. Equal magnitudes of
	 * opposite sign leave a zero that still carries this sign.
	 */
	protected final void addSub(BigCobolInt bcn, boolean bcn_negative) {
		if(negative == bcn_negative) {
			uvi = absAdd(value, bcn.value, value, uvi > bcn.uvi ? uvi : bcn.uvi);
		} else {
			if(absCompareTo(bcn) >= 0) {
				uvi = absSub(value, bcn.value, value, uvi);
			} else {
				uvi = absSub(bcn.value, value, value, bcn.uvi);
				negative = !negative;
			}
		}
	}
	/**
	 * Passing bcn's flipped sign turns subtraction into addition; this also works when bcn is
	 * this.
	 */
	public final void subFromMe(BigCobolInt bcn) {
		addSub(bcn, !bcn.negative);
	}
	public final void addToMe(BigCobolInt bcn) {
		addSub(bcn, bcn.negative);
	}
	/**
	 * Adds a small non-negative value to a1[0..uvi] into result with carries of one; returns uvi +
	 * 1 when a carry lands in a new limb, and drops a carry that has no room.
	 */
	protected static final
	int oneDigitAdd(int[] a1, int uvi, int sum, int[] result) {
		int i;
		for(i = 0; i <= uvi; i++) {
			sum += a1[i];
			if(sum >= VALUPLIMIT) {
				sum %= VALUPLIMIT;
				result[i] = sum;
				sum = 1; //carry on the next
			} else {
				result[i] = sum;
				sum = 0;
			}
		}
		if(sum != 0 && i < result.length) {
			result[i] = sum;
			return i;
		}
		return uvi;
	}
	/**
	 * Multiplies num[0..uvi] by digit into res, which may be num; digit is at most 10^9 at every
	 * call here, so the carry fits an int. Unlike oneDigitAdd, a final carry returns uvi + 1 even
	 * when that equals res.length and nothing was stored, so callers compare the result with the
	 * length.
	 */
	protected static final
	int oneDigitMultiply(int[] num, int uvi,
				long digit, int[] res) {
		int i;
		int carry = 0;
		for(i = 0; i <= uvi; i++) {
			long value = digit * num[i] + carry;
			res[i] = (int)(value % VALUPLIMIT);
			carry = (int)(value / VALUPLIMIT);
		}
		if(carry > 0) {
			if(i < res.length) {
				res[i] = carry;
			}
			return i;
		}
		return uvi;
	}
	/**
	 * Divides u[0..m] by a positive single value v from the top limb down, the running remainder k
	 * staying below v; q may be u because each limb is read before it is replaced. The remainder
	 * goes to r[0] when r is given. Example: [567890123, 1234] / 10 gives [456789012, 123]
	 * remainder 3.
	 */
	private static final
	int oneDigitDivide(int[] u, int m, 
				 int v, int[] q, int[] r) {
		int j = 0;
		long k = 0;
		long s = 0;
		for(j = m; j >= 0; j--) {
			s = u[j];
			q[j] = (int)((k * VALUPLIMIT + s) / v);
			k = (k * VALUPLIMIT + s - (long)(q[j]) * (long)v);
		}
		if(r != null) r[0] = (int)k;
		for(; m > 0 && q[m] == 0; m--) {}
		return m;
	}
	/**
	 * Long division of u_t_m[0..m] by v_n[0..n] in base 10^9; the dividend must be larger and
	 * v_n[n] non-zero. A single-limb divisor goes to oneDigitDivide, whose remainder index is
	 * zero. The result packs the quotient's top index in bits 0..7 and the remainder's in bits
	 * 8..15.
	 */
	protected static final
	int absDiv(final int[] u_t_m, int m,
			   int[] v_n, int n,
			   int[] q, int[] r) {
		int j;
		int[] u;
		int[] v;
		int s;
		if(n == 0) {
			return oneDigitDivide(u_t_m, m,
							v_n[0],
							q, r);

		} else {
			// u gets one extra top limb to take the carry from scaling.
			u = new int[m+2];
			v = new int[(n+1) * 2];
			System.arraycopy(v_n, 0, v, 0, n+1);
			System.arraycopy(u_t_m, 0, u, 0, m+1);
			// Scaling by s makes the top divisor limb at least half the base, so the estimate from
			// the top limbs stays close; a top limb of 499999999 gives s = 2, and 999999999 gives
			// s = 1 and no scaling.
			s = (int)(VALUPLIMIT / ((long)v[n] + 1));
			if(s != 1) {
				oneDigitMultiply(u, m, s, u);
				oneDigitMultiply(v, n, s, v);
			}
		}
		for(j = m - n; j >= 0; j--) {
			// Estimates this quotient limb from the top two remaining dividend limbs over the top
			// divisor limb, then lowers it while the second divisor limb shows it too big; the
			// test stops once rhat reaches the base.
			long qhat = ((long)u[j+n+1] * 
							VALUPLIMIT + (long)u[j+n]) / (long)v[n];
			long rhat = ((long)u[j+n+1] * VALUPLIMIT + (long)u[j+n]) -
							qhat * (long)v[n];
			while(qhat >= VALUPLIMIT || qhat * (long)v[n-1] > 
					 VALUPLIMIT * rhat + (long)u[j+n-1]) {
				qhat -= 1;
				rhat += (long)v[n];
				if(rhat >= VALUPLIMIT) {
					break;
				}
			}
			// Multiply and subtract:
			int i;
			long k = 0;
			long t;
			long p;
			// Subtracts qhat times the divisor from u[j..j+n+1], taking each product's low limb
			// now and carrying its high part with the borrow k to the next limb.
			for(i = 0; i <= n; i++) {
				p = qhat * (long)v[i];
				t = (long)u[i+j] - k - p % VALUPLIMIT;
				k = 0;
				if(t < 0) {
					k = 1 - (t + 1) / VALUPLIMIT;
					u[i+j] = (int)(t + VALUPLIMIT * k);
				} else {
					u[i+j] = (int)t;
					t /= VALUPLIMIT;
					k -= t;
				}
				p /= VALUPLIMIT;
				k += p;
			}
			t = (long)u[j+i] - k;
			u[j+i] = (int)t;

			q[j] = (int)qhat;
			// A negative top means qhat was one too large: the quotient limb drops by one and the
			// divisor is added back.
			if(t < 0) {
				q[j]--;              // Add back the divisor
				k = 0;
				for(i = 0; i <= n; i++) {
					t = (long)u[i+j] + (long)v[i] + k;
					u[i+j] = (int)(t % VALUPLIMIT);
					t /= VALUPLIMIT;
					k = t;
				}
				u[j+i] += (int)k;
			}
		}
		// quotient uvi in the low byte, remainder uvi in the next byte
		int Return = m-n;
		for(; Return > 0 && q[Return] == 0; Return--) {}
		// With scaling the remainder left in u is s times the true one, so it is divided by s into
		// r; without scaling it is copied after trimming zero limbs.
		if(r != null) {
			if(s > 1) {
				for(; m > 0 && u[m] == 0; m--){}
				return Return | (oneDigitDivide(u, m, s, r, null) << 8);
			} else {
				for(m = m; m >= 0 && u[m] == 0; m--){}
				if(m < 0) {
					r[0] = 0;
					return Return;
				}
				for(j = m; j >= 0; j--) r[j] = u[j];
				return Return | (m << 8);
			}
		}
		return Return;
	}
	public final BigCobolInt addInt(BigCobolInt bcn) {
		BigCobolInt Return = new BigCobolInt(this);
		Return.addToMe(bcn);
		return Return;
	}
	public final BigCobolInt subtractInt(BigCobolInt bcn) {
		BigCobolInt Return = new BigCobolInt(this);
		Return.subFromMe(bcn);
		return Return;
	}
	/**
	 * A zero operand returns a non-negative zero; the product's sign is the exclusive-or of the
	 * signs, and digits beyond 36 are dropped by absMul without error.
	 */
	public final BigCobolInt multiplyInt(BigCobolInt bcn) {
		BigCobolInt Return = new BigCobolInt();
		if(isZero() || bcn.isZero()) return Return;

		Return.uvi = absMul(this.value, this.uvi, bcn.value, bcn.uvi, Return.value);
		Return.negative = this.negative != bcn.negative; // sign
		return Return;
	}
	// This is divided by b: this becomes the quotient, (r) gets the remainder:
	public final
	void divideAndRemainderMe(BigCobolInt b, BigCobolInt r) {
        // q is built fresh by divideAndRemainder, so this adopts its array without a copy.
        BigCobolInt q = divideAndRemainder(b, r);
        value = q.value;
        uvi = q.uvi;
        negative = q.negative;
    }
    // This is divided by b: returns the quotient, (r) gets the remainder:
    public final
    BigCobolInt divideAndRemainder(BigCobolInt b, BigCobolInt r) {
        // Division truncates: the quotient sign is the exclusive-or of the signs and the remainder
        // takes this sign, so -7 by 2 gives -3 remainder -1. Zero dividend, smaller magnitude and
        // equal magnitude are answered here, since absDiv needs a larger dividend.
        if(b.isZero()) {
            throw new ArithmeticException("BigCobolInt divide by zero");
        }
        if(isZero()) {
            if(r != null) {
                r.setZero();
            }
            return new BigCobolInt();
        }
        final int cmp = absCompareTo(b);
        if(cmp < 0) {
            if(r != null) {
                r.set(this);
            }
            return new BigCobolInt();
        }
        if(cmp == 0) {
            if(r != null) {
                r.setZero();
            }
            BigCobolInt q = new BigCobolInt(1);
            q.negative = this.negative != b.negative;
            return q;
        }
        final BigCobolInt q = new BigCobolInt();
        int qlen;
        if(r == null) {
            qlen = absDiv(this.value, this.uvi, b.value, b.uvi, q.value, null);
        } else {
            qlen = absDiv(this.value, this.uvi, b.value, b.uvi, q.value, r.value);
            // Limbs above the remainder's top index are cleared because r may hold an older value.
            r.uvi = (qlen & 0xff00) >> 8;
            for(int i = r.uvi + 1; i < r.value.length; i++) r.value[i] = 0;
            r.negative = this.negative;
        }
        q.uvi = qlen & 0x00ff; // lowest byte
        q.negative = this.negative != b.negative; // sign
        return q;
    }
    public final BigCobolInt and(BigCobolInt bcn) {
        BigCobolInt Return = new BigCobolInt(this);
        Return.andMe(bcn);
        return Return;
    }
    /**
     * Rebuilds this from little-endian 16-bit two's complement chars: a set sign bit in the top
     * char means negative, and the chars are negated in place first. Zero high chars are skipped
     * and the magnitude is built as value * 65536 + char.
     */
    private final void setFromBinary(char val[]) {
        this.setZero();
        if(val[val.length-1] >= 0x8000) {
            int inter = 1;
            for(int i = 0; i < val.length; i++) {
            	inter += (char)~val[i];
                val[i] = (char)inter;
                inter >>= 16;
            }
            negative = true;
        }    
        int i = val.length-1;
        // start from the most significant non-zero 16 bits
        for(; i > 0 && val[i] == 0; i--) {}
        uvi = oneDigitAdd(value, uvi, val[i], value);
        for(--i; i >= 0; i--) {
            uvi = oneDigitMultiply(value, uvi, 0x10000, value);
            uvi = oneDigitAdd(value, uvi, val[i], value);
        }
    }
    /**
     * Returns minimal big-endian two's complement bytes, zero giving {0}. Dividing by 256 yields
     * little-endian magnitude bytes; for a negative value all 16 are negated, and one more byte is
     * kept when the top byte's sign bit disagrees. Example: 128 gives {0x00, 0x80}, -128 gives
     * {0x80}, -129 gives {0xFF, 0x7F}.
     */
    public final byte[] toByteArray() {
        final byte[] work = new byte[value.length << 2];
        int[] q = new int[value.length];
        int quvi = uvi;
        final int[] r = new int[1];
        int j = 0;
        int i;
        for(i = quvi; i >= 0; i--) {
            q[i] = value[i];
        }
        do {
            quvi = oneDigitDivide(q, quvi, 0x100, q, r);
            work[j++] = (byte)r[0];
        } while(quvi != 0 || q[0] != 0);
        if(this.negative) {
            int inter = 1;
            for(i = 0; i < work.length; i++) {
            	inter += (~work[i] & 0xff);
                work[i] = (byte)inter;
                inter >>= 8;
            }
            if(work[j-1] >= 0) {
                j++;
            }
        } else {
            if(work[j-1] < 0) {
                j++;
            }
        }
        final byte[] Return = new byte[j];
        for(i = 0, j--; j >= 0; j--, i++) {
            Return[j] = work[i];
        }
        return Return;
    }
    /**
     * Returns eight little-endian 16-bit chars, 128 bits of two's complement, enough for any
     * 36-digit magnitude with its sign.
     */
    private final char[] toBinary() {
        final char[] Return = new char[this.value.length << 1];
        int[] q = new int[this.value.length];
        int quvi = this.uvi;
        final int[] r = new int[1];
        int j = 0;
        int i;
        for(i = quvi; i >= 0; i--) {
            q[i] = this.value[i];
        }
        do {
            quvi = oneDigitDivide(q, quvi, 0x10000, q, r);
            Return[j++] = (char)r[0];
        } while(quvi != 0 || q[0] != 0);
        if(this.negative) {
            int inter = 1;
            for(i = 0; i < Return.length; i++) {
            	inter += (char)~Return[i];
                Return[i] = (char)inter;
                inter >>= 16;
            }
        }
        return Return;
    }
    /**
     * Bitwise AND of the two's complement forms, so 12 with -4 gives 12.
     */
    public final void andMe(BigCobolInt n) {
        final char b0[] = this.toBinary();
        final char b1[] = n.toBinary();
        for(int i = b0.length-1; i >= 0; i--) {
            b0[i] &= b1[i];
        }
        this.setFromBinary(b0);
    }
	/**
	 * Keeps the low nDigits decimal digits: limbs above index (nDigits - 1) / 9 are cleared, then
	 * the top kept limb is reduced modulo 10 to the (nDigits mod 9) unless it is a whole limb.
	 * Example: 1234567890123 with 5 gives 90123.
	 */
	public final
	void narrowMe(int nDigits) {
		int nuvi = (nDigits - 1) / MAXDECDIGITS;
		if(nuvi < uvi) {
			for(int i = uvi; i > nuvi; --i) {
				value[i] = 0;
			}
			uvi = nuvi;
		}
		if(nuvi == uvi) {
			nDigits %= MAXDECDIGITS;
			if(nDigits > 0) {
				value[uvi] %= TENPOW[nDigits];
			}
		}
		normalize();
	}
	/**
	 * Digit pos counts from 0 at the units; it sits in limb pos / 9 at power pos mod 9, so
	 * position 10 of 1234567890123 is the tens digit of 1234, which is 3.
	 */
	public final static
	byte getDecDigit(int[] avalue, int auvi, int pos) {
		int tuvi = pos / MAXDECDIGITS;
		if(tuvi > auvi) return 0; // over the most significant
		pos %= MAXDECDIGITS;
		return (byte)((avalue[tuvi] / TENPOW[pos]) % 10);
	}
	public final
	byte getDecDigit(int pos) {
		return getDecDigit(value, uvi, pos);
	}
	// uvi from the highest non-zero element of value[]
	protected void adjustUvi() {
		uvi = value.length - 1;
		while(uvi > 0 && value[uvi] == 0) {
			uvi--;
		}
	}
	// trims zero top elements; clears the sign of a zero
	protected final void normalize() {
		while(uvi > 0) {
			if(value[uvi] != 0) {
				return;
			}
			uvi--;
		}
		if(negative && value[0] == 0) {
			negative = false;
		}
	}
    public
    void negateMe() {
        negative = !negative;
    }
	/**
	 * Takes the low 64 bits of the two's complement form, so values within the long range come
	 * back exactly, -5 included. Outside it, a negative value whose low bits read positive is
	 * negated, and a positive one whose low bits read negative has its sign bit cleared.
	 */
	public long longValue() {
		char[] bin = toBinary();
		int len = bin.length;
		if(len > 4) {
			len = 4;
		}
		long Return = bin[0];
		for(int i = 1, shift = 16; i < len; i++, shift += 16) {
			Return |= ((long)bin[i] << shift);
		}
		if(this.negative) {
			if(Return > 0) return -Return;
			return Return;
		}
		if(Return < 0) return Return &= 0x7fffffffffffffffl;
		return Return;
	}
	/**
	 * Evaluates all four limbs from the top, relying on limbs above uvi being zero.
	 */
	public double doubleValue() {
		int i = value.length - 1;
		double Return = value[i];

		for(--i; i >= 0; i--) {
			Return *= VALUPLIMIT;
			Return += value[i];
		}
		if(this.negative) return -Return;
		return Return;
	}
	/**
	 * Writes the precision(n) digits of n through encoded_digits, ending just before offs +
	 * precision(n), and returns that end. Positions below zero are skipped, dropping leading
	 * digits: n = 12345 at offs -2 writes 3, 4, 5 into str[0..2] and returns 3.
	 */
	private static int append(byte str[], int offs,
		int n, byte[] encoded_digits) {
		final int pr = precision(n);
		int i = pr - 1;

		final int end = offs >= 0 ? offs : 0;
		for(i += offs; i >= end; i--) {
			str[i] = encoded_digits[n % 10];
			n /= 10;
		}

		return offs + pr;
	}
	// digits right-aligned in len bytes, zero-padded on the left;
	// most significant digits that don't fit are dropped
	public void
	toCobolByteArray(byte str[], int len, byte[] encoded_digits) {
		int Return;
		int i, j, zeros;

		final int pr = precision(value[uvi]) + uvi * MAXDECDIGITS; // digits of the unscaled value

		// With more digits than len, zeros is negative and writing starts before str:
		// 1234567890123 in 5 bytes starts at -8, 1234 is skipped, and the inner limb leaves 90123.
		// The sign is not written.
		zeros = len - pr;

		if(zeros > 0) {
			for(i = 0; i < zeros; i++) {
				str[i] = encoded_digits[0];
			}
		}
		
		i = this.uvi;
		Return = append(str, zeros, value[i], encoded_digits);
		for(i--; i >= 0; i--) {
			// Inner limbs are padded to nine digits; padding before position 0 is only counted.
			j =  MAXDECDIGITS - precision(value[i]);
			while(j > 0) {
				if(Return >= 0) str[Return++] = encoded_digits[0];
				else ++Return;
				--j;
			}
			Return = append(str, Return, value[i], encoded_digits);
		}
	}
	// writes the digits, preceded by the minus code if negative;
	// returns the number of bytes written
	public int 
	toByteArray(byte str[], byte[] encoded_digits) {
		int Return = 0;
		int i, j;

		if(this.isZero()) {
			str[Return++] = encoded_digits[0];
		} else {
			// isNegative also clears a negative zero, though zero is handled above.
			if(this.isNegative()) {
				str[Return++] = encoded_digits[MINUS];
			}
			i = this.uvi;
			Return = append(str, Return, value[i], encoded_digits);
			for(i--; i >= 0; i--) {
				j =  MAXDECDIGITS - precision(value[i]);
				while(j > 0) {
					str[Return++] = encoded_digits[0];
					--j;
				}
				Return = append(str, Return, value[i], encoded_digits);
			}
		}
		return Return;
	}

	/**
	 * Inner limbs get ZEROFILL padding to nine digits, so limbs [5, 12] print as 12000000005.
	 */
	public String toString() {
		StringBuffer Return = new StringBuffer();
		if(isNegative()) {
			Return = new StringBuffer("-");
		} else {
			Return = new StringBuffer();
		}
		int i;

		if((i = uvi) >= 0) {
			Return.append(value[i]);
			for(--i; i >= 0; i--) {
				Return.append(ZEROFILL[precision(value[i])]);
				Return.append(value[i]);
			}
		} else {
			Return = new StringBuffer("0");
		}
		return Return.toString();
	}
	/**
	 * Combines all four limbs and negates for a negative value; a negative zero still hashes as 0.
	 */
	public int hashCode() {
		int Return = 0;
		for(int i = 0; i < value.length; i++) {
			Return = 31 * Return + value[i];
		}
		if(negative) return -Return;
		return Return;
	}
}
