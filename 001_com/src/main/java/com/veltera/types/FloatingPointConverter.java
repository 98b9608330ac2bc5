package com.veltera.types;

import com.veltera.rts.Config;

public class FloatingPointConverter {
	
	/**
	 * Read once when the class loads. Changing the property later has no effect on conversions.
	 */
	public static final boolean ibmhfp = "ibm_hfp".equalsIgnoreCase(Config.getProperty(".floating_point_format", "ieee_754")); 

	/**
     * Returns the bit layout of the given <code>float</code>, in the IEEE&nbsp;754
     * "single format" or, when the configured floating point format is
     * <code>ibm_hfp</code>, in the S/390 hexadecimal floating point format.
     *
     * @param   flt   a floating-point number.
     * @return the bits that represent the floating-point number.
     */
    public static int floatToIntBits(float flt) {
    	if (ibmhfp) return floatToIntBitsHFP(flt); 
        return Float.floatToIntBits(flt);
    }

    /**
     * Returns the <code>float</code> value for the given bit layout, read as
     * IEEE&nbsp;754 "single format" or, when the configured floating point
     * format is <code>ibm_hfp</code>, as S/390 hexadecimal floating point.
     *
     * @param   i   an integer.
     * @return  the <code>float</code> floating-point value.
     */
    public static float intBitsToFloat(int i) {
    	if (ibmhfp) return intBitsToFloatHFP(i); 
    	return Float.intBitsToFloat(i);
    }
    
    /**
     * Returns the bit layout of the given <code>double</code>, in the
     * IEEE&nbsp;754 "double format" or, when the configured floating point
     * format is <code>ibm_hfp</code>, in the S/390 hexadecimal floating point format.
     *
     * @param   d   a <code>double</code> precision floating-point number.
     * @return the bits that represent the floating-point number.
     */
	public static long doubleToLongBits(double d) {
		if (ibmhfp) return doubleToLongBitsHFP(d); 
		return Double.doubleToLongBits(d);
    }
	
	/**
     * Returns the <code>double</code> value for the given bit layout, read as
     * IEEE&nbsp;754 "double format" or, when the configured floating point
     * format is <code>ibm_hfp</code>, as S/390 hexadecimal floating point.
     *
     * @param   l   a long.
     * @return  the <code>double</code> floating-point value.
     */
	public static double longBitsToDouble(long l) {
		if (ibmhfp) return longBitsToDoubleHFP(l); 
		return Double.longBitsToDouble(l);
	}
	
	/**
	 * Reads a 64-bit S/390 hexadecimal float: sign bit, 7-bit excess-64 base-16 characteristic,
	 * 56-bit fraction. The result is rounded down to the 53-bit IEEE significand, so the low
	 * fraction bits are lost.
	 */
	private static double longBitsToDoubleHFP( long hfpBits ) {
		long sign = hfpBits & 0x8000000000000000L;
		// Any value whose only set bit is the sign becomes a signed zero, keeping the sign of -0.
		if ( (hfpBits & 0x7FFFFFFFFFFFFFFFL) == 0 ) return Double
				.longBitsToDouble(sign); 

		long exp;
		long fraction = hfpBits & 0xFFFFFFFFFFFFFFL;
		long characteristic = (hfpBits & 0x7F00000000000000L) >> 56L;
		// The base-16 exponent becomes a base-2 exponent by multiplying by 4; 1023 is the IEEE
		// bias, -1 makes up for the leading bit that normalization finds and -3 for the three
		// bits the 56-bit fraction has beyond the 53-bit significand. Example: characteristic 65
		// with top fraction digit 1 (bit 52) gives 4+1019 = 1023, so the value is 1.0.
		exp = ((characteristic - 64) << 2) + 1023 - 1 - 3;

		// align the 56-bit HFP fraction to the 53-bit IEEE significand: a leading bit above bit
		// 52 is shifted down, dropping only the bits that do not fit

		while ( fraction > 0x1FFFFFFFFFFFFFL ) {
			fraction = fraction >> 1;
			exp++;
		}
		if ( fraction == 0 ) {
			// zero fraction, return signed zero
			return Double.longBitsToDouble(sign);
		}

		// normalize the fraction

		while ( (fraction & 0x10000000000000L) == 0 ) 
		{
			// Each left shift halves the scale, so the exponent drops by one. The loop ends
			// because the fraction is known to be nonzero.
			fraction = fraction << 1L;
			exp--;
		}
		// fraction is now normalized

		if ( exp <= 0 ) {
			// need to adjust for sub normal representation.
			if ( exp < -56 ) {
				// assume underflow
				fraction = 0;
			} else {
				// A subnormal keeps one fewer bit than the biased exponent allows; an exponent of
				// 0 still needs a shift of 1 to drop the implicit bit.
				fraction = fraction >> (int) (-exp + 1);
			}
			exp = 0; // exp for sub normal
		} else if ( exp >= 0x7FF ) {
			// overflow
			fraction = 0;
			// Out-of-range values become infinity with the input sign, never NaN.
			exp = 0x7FF;
		} else {
			// normal value
			fraction &= 0x000FFFFFFFFFFFFFL;
		}

		// For a normal value the implicit leading bit was masked off before this point, so it
		// cannot spill into the exponent field.
		hfpBits = sign | (exp << 52) | fraction;

		return Double.longBitsToDouble(hfpBits);
	}

	/**
	 * Writes an IEEE double in 64-bit HFP layout. Throws IllegalArgumentException when the base-16
	 * exponent goes above 127, and returns signed zero on underflow.
	 */
	private static long doubleToLongBitsHFP(double dbl) {
		long bfpBits = Double.doubleToLongBits(dbl);
		long sign = bfpBits & 0x8000000000000000L;
		if ( (bfpBits & 0x7FFFFFFFFFFFFFFFL) == 0 ) return sign; // signed zero's

		long fraction = bfpBits & 0x000FFFFFFFFFFFFFL;
		int bfpExp = (int) ((bfpBits & 0x7FF0000000000000L) >> 52);
		// Infinity and NaN have no HFP form, so both become the largest magnitude with the input
		// sign.
		if (bfpExp == 2047) // infinity or NaN
			return sign | 0x7F00000000000000L | 0x00FFFFFFFFFFFFFFL;
		if (bfpExp > 0)
			fraction |= 0x0010000000000000L;

		// A subnormal whose top hex digit is empty is moved up one digit. The -3 together with the
		// later +3 alignment keeps the scale right.
		if ( bfpExp == 0 && (fraction & 0x00F0000000000000L) == 0) {
			// denormal input: move the bits up one hex digit
			fraction <<= 4;
			bfpExp -= 3;
		}

		// convert the binary exponent to a base-16 exponent
		fraction <<= 3;
		// 766 merges the IEEE bias of 1023 with the HFP bias of 64*4 and the 3-bit shift just
		// above. The low two bits of the exponent then choose a right shift of 0 to 3, so the
		// remainder becomes a whole hex digit.
		long hfpExp = bfpExp - 766;
		fraction = fraction >> (int) (-hfpExp & 0x3);
		// Rounds up the division by 4 to match the right shift above, also for a negative
		// exponent. Example: 1.0 has biased exponent 1023, giving 257, a shift of 3, and
		// (260)/4 = 65.
		hfpExp = Math.floorDiv(hfpExp + 3, 4);

		// HFP normal form needs a nonzero top hex digit. Each 4-bit shift lowers the base-16
		// exponent by one.
		while ( (fraction & 0x00F0000000000000L) == 0) 
		{
			fraction = fraction << 4;
			hfpExp--;
		}
		// fraction is now normalized

		if ( hfpExp < 0 ) return sign;  // assume underflow
		if ( hfpExp > 127 )
			throw new IllegalArgumentException("Number too large");

		return sign | (hfpExp << 56) | fraction;
	}

	/**
	 * The 32-bit version of longBitsToDoubleHFP: a 24-bit fraction and a 127 bias. No bits are
	 * dropped, so no pre-shift is needed.
	 */
	private static float intBitsToFloatHFP( int hfpBits ) {		

		int exp;
		int sign = hfpBits & 0x80000000;
		if ( (hfpBits & 0x7FFFFFFF) == 0 ) return Float
				.intBitsToFloat( sign); // signed zero's

		int fraction = hfpBits & 0x00FFFFFF;
		int characteristic = (hfpBits & 0x7F000000) >> 24;
		// Example: characteristic 65 with fraction 0x100000 gives 130, then three shifts give 127,
		// so the value is 1.0.
		exp = ((characteristic - 64) << 2) + 127 -1; // and 1 for 24 bit

		if ( fraction == 0 ) {
			// zero fraction, return signed zero
			return Float.intBitsToFloat(sign );
		}

		// do mantissa generation

		while ( (fraction & 0x800000) == 0 ) 
		{
			// Each shift takes one off the binary exponent. This ends because a zero fraction has
			// already returned.
			fraction = fraction << 1L;
			exp--;
		}
		// fraction is now normalized

		if ( exp <= 0 ) {
			// need to adjust for sub normal representation.
			if ( exp < -24 ) {
				// assume underflow
				fraction = 0;
			} else {
				// A single-precision subnormal keeps one bit fewer than the biased exponent
				// implies, so an exponent of 0 needs a shift of 1.
				fraction = fraction >> (-exp + 1);
			}
			exp = 0; // exp for sub normal
		} else if ( exp >= 0xFF ) {
			// overflow
			fraction = 0;
			// Overflow becomes a signed infinity.
			exp = 0xFF;
		} else {
			// normal value
			fraction &=  0x007FFFFF;
		}

		hfpBits = sign | (exp << 23) | fraction;

		return Float.intBitsToFloat(hfpBits);
	}
	
	/**
	 * 32-bit HFP encoding. There is no overflow check here, so very large magnitudes are not
	 * rejected the way doubles are.
	 */
	private static int floatToIntBitsHFP(float flt) {
		int bfpBits = Float.floatToIntBits(flt);
		int exp;
		int sign = bfpBits & 0x80000000;
		if ( (bfpBits & 0x7FFFFFFF) == 0 ) return sign; // signed zero's

		int fraction = bfpBits & 0x007FFFFF;
		exp = (bfpBits & 0x7F800000) >> 23;
		if (exp==255) // infinity or NaN
				return sign | 0x7F000000 | 0x00FFFFFF;
		if (exp>0)
			fraction |= 0x00800000;

		if ( exp == 0 && (fraction &  0x00F00000)==0) {
			// denormal input: move the bits up one hex digit
			fraction <<=4;
			// Moves a subnormal up one hex digit. The -3 and the later +3 alignment cancel in
			// scale.
			exp -= 3;
		}

		// convert the binary exponent to a base-16 exponent
		exp = exp +  130;
		fraction = fraction >> (-exp & 0x3);
		exp = (exp+3)/4;

		while ( (fraction & 0x00F00000) == 0) 
		{
			fraction = fraction << 4;
			exp--;
		}
		// fraction is now normalized

		bfpBits = sign | (exp << 24) | fraction;
		// Sign, 7-bit characteristic and 24-bit normalized fraction packed in HFP order.
		return bfpBits;
	}
}
