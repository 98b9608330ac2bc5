package com.veltera.math;

/**
 * Big number decimal.
 * <br>
 * A decimal number with a precision limited to MAX_PRECISION digits.
 * <br>
 * The internal representation is given by an unscaled BigCobolInt and a 32bit
 * scale. The number value is (BigCobolInt * 10-scale).
 * <br>
 */
public class BigCobolDec extends BigCobolInt {

	private static final long serialVersionUID = 1L;

	/**
	 * Rounding mode towards zero
	 */
	public static final int		ROUND_DOWN = 0;

	
	/**
	 * Rounding mode half up (0.5 up)
	 */
	public static final int		ROUND_HALF_UP = 1;	
	
	
	/**
	 * Powers of ten from 10^0 to 10^MAX_PRECISION, used by doubleValue to divide out the scale.
	 */
	static final double[] dbl10Pow;
	static {
		dbl10Pow = new double[MAX_PRECISION + 1];
		dbl10Pow[0] = 1;
		for (int i = 1; i <= MAX_PRECISION; i++) {
			dbl10Pow[i] = Math.pow(10,i);
		}
	}

	private int scale;

	public static void main(String args[])
	{
	}
	
	public static final BigCobolDec valueOf(long unscaled)
	{
		return new BigCobolDec(unscaled);
	}
	public static final BigCobolDec valueOf(long unscaled,int scale)
	{
		return new BigCobolDec(unscaled,scale);
	}

	/**
	 * Create a big number with value 0.
	 */
	public BigCobolDec()
	{
		super();
	}
	/**
	 * Translates an array of bytes with a big-endian 2's complement
	 * binary representation (byte-per-digit) of a <code>BigCobolInt</code>
	 * into a <code>BigCobolDec</code>.
	 *
	 * @param unscaled            Array of continous bytes containing a big-endian
	 *                            2's-complement representation of this
	 *                            <code>BigCobolInt</code>.
	 * @param is_unscaled_signed set it true to indicate the unscaled byte array
	 *                           is signed
	 * @param a_scale             Number's scale
	 */
	public BigCobolDec(byte [] unscaled,boolean is_unscaled_signed,int a_scale)
	{
		super(unscaled,0,unscaled.length,is_unscaled_signed);
		scale = a_scale;
	}

	/**
	 * Translates an array of bytes containing a big-endian 2's complement
	 * binary representation (byte-per-digit) part of a <code>BigCobolInt</code>
	 * into a <code>BigCobolDec</code>.
	 *
	 * @param unscaled           Array of continous bytes containing a big-endian
	 *                            2's-complement representation of this
	 *                            <code>BigCobolInt</code>.
	 * @param start              Start position in unscaled
	 * @param length             Number of bytes to use from unscaled
	 * @param is_unscaled_signed set it true to indicate the unscaled byte array
	 *                           is signed
	 * @param ascale             Number's scale
	 */
	public BigCobolDec(byte [] unscaled,int start,int length,boolean is_unscaled_signed,int ascale) {
		super(unscaled,start,length,is_unscaled_signed);
		scale = ascale;
	}
	
	public BigCobolDec(int unscaled)
	{
		super(unscaled);
	}

	/**
	 * Values of 1E36 or more saturate to all-nines words; values below 1E-36 stay zero. Fraction
	 * digits are added one at a time, raising the scale, until 36 digits are used or nothing
	 * remains, so double rounding noise can show in the low digits.
	 */
	public BigCobolDec(double val)
	{
		if (val < 0) {
			negative = true;
			val *= -1;
		}
		if (val >= 1E+36) {
			value[3] = value[2] = value[1] = value[0] = 999999999;
			uvi=3;
		} else if (val < 1E-36) {
		} else {
			uvi = 0;
			int dgt;
			do {
				if (val < 1) {
					break;
				} else if (val >= 1E9) {
					value[uvi] = (int)(val % 1E9);
					val = Math.floor(val / 1E9) + val % 1;
					uvi++;
				} else {
					value[uvi] = (int)val;
					val -= value[uvi];
					break;
				}
			} while (uvi < value.length);
			int prec = precision();
			while (prec < MAX_PRECISION && val > 0) {
				shift(1);
				scale++;
				val *= 10;
				dgt = (int)val;
				value[0] += dgt;
				val -= dgt;
				prec++;
			}
		}
	}

	/**
	 * Translates a long value into a <code>BigCobolDec</code> which
	 * represents that long value.
	 *
	 * @param unscaled Long value to be converted to
	 *                       <code>BigCobolDec</code>.
	 */
	public BigCobolDec(long unscaled)
	{
		super(unscaled);
	}
	
	/**
	 * Translate a long value and a scale into a <code>BigCobolDec
	 * </code>. The value of the <code>BigCobolDec</code> is
	 * <code>(unscaled * 10-scale)</code>.
	 *
	 * @param unscaled Unscaled value of the <code>BigCobolDec</code>.
	 * @param ascale   Scale of the <code>BigCobolDec</code>.
	 */
	public BigCobolDec(long unscaled,int ascale)
	{
		super(unscaled);
		scale = ascale;
	}

	/**
	 * Only a '.' splits the fraction: "12.345" gives unscaled 12345 and scale 3.
	 */
	public BigCobolDec(String val)
	{
		int point = val.indexOf('.');
		if (point < 0)
		{
			parseInt(this,val);
		}
		else
		{
			String decPart = val.substring(point+1,val.length());
			scale = decPart.length();
			parseInt(this,val.substring(0,point)+decPart);
		}
	}
	
	public BigCobolDec(BigCobolInt val,int val_scale)
	{
		super(val);
		scale = val_scale;
	}

	public BigCobolDec(BigCobolDec val)
	{
		super(val);
		scale = val.scale;
	}
	
	/**
	 * Returns the scale of this <code>BigCobolDec</code>.
	 * @return the scale of this <code>BigCobolDec</code>.
	 */
	public int scale()
	{
		return scale;
	}

	/**
	 * Returns a <code>BigCobolDec</code> whose scale is the specified
	 * value, and whose unscaled value is determined by multiplying or
	 * dividing this <code>BigCobolDec</code>'s unscaled value by the
	 * appropriate power of ten to maintain its overall value.  If the
	 * scale is reduced by the operation, the unscaled value is
	 * truncated (ROUND_DOWN).
	 *
	 * @param nScale      scale of the <code>BigCobolDec</code> value to be
	 *                    returned.
	 * @return                 a <code>BigCobolDec</code> whose scale is the
	 *                    specified value, and whose unscaled value is
	 *                    determined by multiplying or dividing this
	 *                    <code>BigCobolDec</code>'s unscaled value by the
	 *                    appropriate power of ten to maintain its overall
	 *                    value.
	 */
	public BigCobolDec setScale(int nScale)
	{
		return setScale(nScale, ROUND_DOWN);
	}
	
	public BigCobolDec setScale(int nScale,int rounding)
	{
		BigCobolDec result = new BigCobolDec(this);
		result.setMyScale(nScale, rounding);
		return result;
	}
	
	/**
	 * scaleDiff must be at least 1. If the digit below the kept ones is 5 or more, one is added at
	 * that position and the low digits are zeroed again; the sign is restored if the add changed
	 * it.
	 */
	public void roundUpIfNeeded(int scaleDiff)
	{
		if (getDecDigit(scaleDiff-1) >= 5) {
			boolean negtv = isNegative();
			shift(-scaleDiff);
			uvi = oneDigitAdd(value,uvi,1,value);
			shift(scaleDiff);
			if (negtv != isNegative()) {
				negateMe();
			}
		}
	}
	
	/**
	 * With any mode other than ROUND_DOWN and a smaller scale, the first dropped digit decides:
	 * 1.25 to scale 1 gives 1.3. Raising the scale never rounds.
	 */
	public void setMyScale(int nScale,int rounding)
	{
		if (scale != nScale) {
			if (rounding == ROUND_DOWN) {
				shift(nScale-scale);
			} else {
				if (nScale < scale) {
					if (getDecDigit(scale - nScale - 1) >= 5) {
						shift(nScale - scale);
						uvi = oneDigitAdd(value,uvi,1,value);
					} else {
						shift(nScale-scale);
					}
				} else {
					shift(nScale-scale);
				}
			}
			scale = nScale;
		}
	}
	
	public int toByteArray(byte [] str, byte [] encoded_digits)
	{
		int result = super.toByteArray(str,encoded_digits);
		if (scale == 0) {
			return result;
		}
		// A leading minus (encoded_digits[10]) is skipped; encoded_digits[11] is placed as the
		// decimal point.
		int strt = (str[0] == encoded_digits[MINUS] ? 1 : 0);
		int end = result - strt - scale;
		if (end > 0) {
			end += strt;
			int i;
			for (i = result - 1;i >= end;i--) {
				str[i+1] = str[i];
			}
			str[i+1] = encoded_digits[POINT];
			result++;
		} else {
			// When there are no integer digits, the point and leading zeros are inserted: unscaled
			// 5 with scale 3 becomes ".005", and the result length is strt + scale + 1.
			int i = result + 1 - end;
			for (int j = result; j >= strt; j--) {
				str[i] = str[j];
				i--;
			}
			while (i > strt) {
				str[i--] = encoded_digits[0];
			}
			str[strt] = encoded_digits[POINT];
			result = strt + scale + 1;
		}
		return result;
	}
	
	/**
	 * Returns the decimal string representation of this
	 * <code>BigCobolDec</code>, with a minus sign prepended if
	 * appropriate.
	 *
	 * @return             string representation of this
	 *                     <code>BigCobolDec</code>.
	 */
	public String toString()
	{
		if (scale > 0) {
			String d = super.toString();
			if (isNegative()) {
				d = d.substring(1);
			}
			int len = d.length();
			if (len > scale)
			{
				if (isNegative()) {
					return "-"+d.substring(0,len-scale)
						+'.'+d.substring(len-scale,len);
				}
				return d.substring(0,len-scale)
						+'.'+d.substring(len-scale,len);
			}
			else if (len == scale) {
				if (isNegative()) {
					return "-0."+d;
				}
				return "0."+d;
			}
			StringBuffer fill = new StringBuffer(scale + 1);
			if (isNegative()) {
				fill.append("-0.");
			}
			else {	
				fill.append("0.");
			}
			for (int i = (scale - len);i>0;i--) {
				fill.append("0");
			}
			fill.append(d);
			return fill.toString();
		}
		return super.toString();
	}

	/**
	 * Operands with a fraction that are near MAX_PRECISION lose low digits first; this changes the
	 * scale of n and of this, not only the result.
	 */
	private final BigCobolDec intAddSub(BigCobolDec n,boolean n_negative)
	{
		BigCobolDec result;
		int mp;
	
		if (scale > 0 && (mp = precision() - MAX_PRECISION + 1) > 0)
		{
			shift(-mp);
			scale -= mp;
		}
		if (n.scale > 0 && (mp = n.precision() - MAX_PRECISION + 1) > 0)
		{
			n.shift(-mp);
			n.scale -= mp;
		}
		int diff = scale - n.scale;
		if (diff == 0) {
			result = new BigCobolDec(this);
			result.scale = scale;
			result.addSub(n,n_negative);
			result.normalize();
		} else {
			BigCobolDec largerScale;
			boolean largerScale_negative;
			BigCobolDec smallerScale;
			boolean smallerScale_negative;
			
			if (diff > 0) {
				largerScale = this;
				largerScale_negative = negative;
				smallerScale = n;
				smallerScale_negative = n_negative;
			} else {
				largerScale = n;
				largerScale_negative = n_negative;
				smallerScale = this;
				smallerScale_negative = negative;
				diff*=-1;
			}
			// excDigits counts how far aligning the smaller scale would go past the precision
			// limit; if it does, low digits of the larger-scale operand are dropped instead of
			// raising the other.
			int excDigits = diff + smallerScale.precision() - MAX_PRECISION + 1; 
			if (excDigits > 0) {
				if (diff <= excDigits) {
					result = new BigCobolDec(largerScale);
					result.negative = largerScale_negative;
					result.shift(-diff);
					result.scale = largerScale.scale - diff;
					result.addSub(smallerScale,smallerScale_negative);
					result.normalize();
				} else {
					result = new BigCobolDec(largerScale);
					result.negative = largerScale_negative;
					smallerScale = new BigCobolDec(smallerScale);
					smallerScale.negative = smallerScale_negative;
					result.shift(-excDigits);
					smallerScale.shift(diff - excDigits);
					result.scale = largerScale.scale - excDigits;
					result.addSub(smallerScale,smallerScale_negative);
					result.normalize();
				}
			} else {
				result = new BigCobolDec(smallerScale);
				result.negative = smallerScale_negative;
				result.shift(diff);
				result.scale = largerScale.scale;
				result.addSub(largerScale,largerScale_negative);
				result.normalize();
			}
		}
		return result;
	}

	/**
	 * Compares two big numbers. Comparison considers the sign of the numbers.
	 * @param n the number to be compared with
	 * @return -1 this is less than n<br>
	 * 		   1 this is greater than n<br>
	 * 		   0 equals n
	 */
	public int compareTo(BigCobolInt n)
	{
		// A nonzero scale wraps n with scale 0 so both compare by value, not by raw digits.
		if (scale == 0) {
			return super.compareTo(n);
		}
		return compareTo(new BigCobolDec(n,0));
	}
	
	/**
	 * Compares two big numbers. Comparison considers the sign of the numbers.
	 * @param n the number to be compared with
	 * @return -1 this is less than n<br>
	 * 		   1 this is greater than n<br>
	 * 		   0 equals n
	 */
	public int compareTo(BigCobolDec n)
	{
		if (scale == n.scale) {
			return super.compareTo(n);
		}
		// With differing scales the sign of the difference decides, which can lose low digits of
		// operands at full precision.
		BigCobolDec cf = subtract(n);
		if (cf.negative) {
			return -1;
		} 
		if (cf.isZero()) { 
			return 0;
		} 
		return 1;
	}
	
	/**
	 * Adds two big numbers. Works for negative numbers.
	 * @param n Another big number.
	 * @return This big number's value plus n's value.
	 */
	public BigCobolDec add(BigCobolDec n)
	{
		return intAddSub(n,n.negative);
	}
	
	/**
	 * The subtraction. 
	 * @param n Another big number.
	 * @return This big number's value minus n's value.
	 */
	public BigCobolDec subtract(BigCobolDec n)
	{
		return intAddSub(n,!n.negative);
	}
		
	/**
	 * The multiplication.
	 * @param n Another big number.
	 * @return This big number's value multiplied by n's value.
	 */
	public BigCobolDec multiply(BigCobolDec n)
	{
		BigCobolDec result = new BigCobolDec();
		if (!(isZero() || n.isZero()))
		{
			// If the product would exceed MAX_PRECISION, up to the combined scale in low digits
			// are dropped, lowering the result scale by the same amount.
			int excDigits = precision() + n.precision() - MAX_PRECISION;
			if (excDigits <= 0) {
				result.uvi = absMul(value,uvi,n.value,n.uvi,result.value);
				result.negative = (negative != n.negative);
				result.scale = scale + n.scale;
			} else {
				int [] t_value = new int[value.length+n.value.length];
				int t_uvi = absMul(value,uvi,n.value,n.uvi,t_value);
				int shift = Math.min(scale + n.scale,excDigits);
				shift(t_value,t_uvi,-shift);
				
				for (int i=result.value.length-1; i>=0; i--)
				{
					result.value[i] = t_value[i];
				}
				result.uvi = result.value.length -1;
				result.negative = (negative != n.negative);
				result.scale = scale + n.scale - shift;
			}
		}
		return result;
	}

	/**
	 * The division using the BigCobolDec scale.
	 * @param n			The divisor
	 * @param rounding	ROUND_DOWN or ROUND_HALF_UP
	 * @return a big number, the ratio quotient of this divide by n
	 * @throws ArithmeticException when dividing by zero
	 */
	public BigCobolDec divide(BigCobolDec n,int rounding)
	{
		return divide(n,scale, rounding);
	}
		

	/**
	 * The division using a specific scale.
	 * @param n			The divisor
	 * @param rscale	The requested scale of the result: it is reduced when
	 *                  the result would exceed the maximum precision.
	 * @param rounding	ROUND_DOWN or ROUND_HALF_UP
	 * @return a big number, the ratio quotient of this divide by n
	 * @throws ArithmeticException when dividing by zero 
	 */
	public BigCobolDec divide(BigCobolDec n,int rscale,int rounding)
	{
		/*	Division is implemented as long division.
		 *  When rounding, the remainder is doubled and compared with the
		 *  divisor to decide whether the quotient is incremented.
		*/
		if (n.isZero()) {
			throw new ArithmeticException("BigCobolDec divide by zero");
		}
	
		BigCobolDec result = new BigCobolDec();
		if (isZero()) {
			return result;
		}
		
		// Double-width work buffer so the dividend can be shifted left for scale and precision
		// without overflow.
		int [] avalue = new int [value.length << 1];
		int [] q = new int [value.length+1];
	
		int auvi = this.uvi;
		int ascale = this.scale;
		int precDiff = minDigits() - n.minDigits();
	
		for (int i=this.uvi; i>=0 ;i--) {
			avalue[i] = this.value[i];
		}
		// When the dividend has no more digits than the divisor, it is shifted left to get at
		// least one more digit, and its scale rises by the same amount.
		if (precDiff <= 0)
		{
			ascale -= precDiff;
			ascale++;
			auvi = shift(avalue,auvi,-precDiff+1);
		}
		int diff = ascale - n.scale;
		int sc = rscale - diff;
	
		BigCobolInt rmndr = null;
		if (sc > 0)
		{
			int mx;
			if (precDiff > 0)
			{
				mx = MAX_PRECISION - precDiff - sc - 1;
			} else {
				mx = MAX_PRECISION - sc - 2;
			}
			// A negative mx means rscale would pass the precision limit, so both the shift and the
			// result scale are reduced.
			if (mx < 0)
			{
				sc += mx;
				rscale += mx;
			}
			auvi = shift(avalue, auvi, sc);
		}
		if (rounding != ROUND_DOWN && sc >= 0)
		{
			rmndr = new BigCobolInt();
			
			int qlen = absDiv(avalue,auvi,n.value,n.uvi,q,rmndr.value);
			// absDiv packs the quotient's top word index in the low byte and the remainder's in
			// the next byte.
			result.uvi = qlen & 0xff;
			rmndr.uvi = (qlen & 0xff00) >> 8;
			rmndr.negative = negative;
			// The remainder is doubled so comparing it with the divisor decides half-up: 2r >=
			// divisor adds one to the quotient.
			rmndr.uvi = oneDigitMultiply(rmndr.value,rmndr.uvi,2L,rmndr.value);
			
		} else {
			int qlen = absDiv(avalue,auvi,n.value,n.uvi,q,null);
			result.uvi = qlen & 0xff;
		}
	
		result.negative = negative != n.negative;
	
		// A negative sc means the quotient has too many fraction digits; they are shifted out,
		// rounding on the first one dropped when rounding is asked for.
		if (sc < 0) {
			if(rounding != ROUND_DOWN) {
				byte ch = getDecDigit(q,result.uvi,-sc-1);
				result.uvi = shift(q,result.uvi,sc);
				if (ch >= 5) {
					result.uvi = oneDigitAdd(q,result.uvi,1,q);
				}															
			} else {
				result.uvi = shift(q,result.uvi,sc);
			}
		} else if (rounding != ROUND_DOWN && 
						absCompareTo(n.value,n.uvi,rmndr.value,rmndr.uvi) <= 0)
		{
			result.uvi = oneDigitAdd(q,result.uvi,1,q);
		}
		for (int i=result.uvi; i>=0; i--)
		{
			result.value[i] = q[i];
		}
		result.scale = rscale;
		return result;
	}
	
	
	 /**
	  * Narrows this value so it fits into the specified
	  * precision and scale. This could imply truncating the
	  * higher order digits or rounding the lower order ones 
	  * because there isn't enough space to set them.  
	  * This treatment uses ROUND_DOWN rounding.
	  * Use narrowMe(int precision,int scale,int rounding)
	  * to specify some rounding.
	  * @param aprecision Requested precision.
	  * @param ascale Requested scale.
	 */
	 public void narrowMe(int aprecision,int ascale)
	 {
	 	narrowMe(aprecision,ascale,ROUND_DOWN);
	 }
	 
	 /**
	  * Narrows this value so it fits into the specified
	  * precision and scale. This could imply truncating the
	  * higher order digits or rounding the lower order ones 
	  * because there isn't enough space to set them.  
	  * @param aprecision Requested precision.
	  * @param ascale Requested scale.
	  * @param rounding Rounding.
	  */
	 public void narrowMe(int aprecision,int ascale,int rounding)
	 {
	 	if (ascale != scale) {
	 		setMyScale(ascale,rounding);
	 	}
	 	narrowMe(aprecision);
	 }
	
	/**
	 * Converts this value to a <code>double</code> quickly.
	 * The <code>double</code> values representation
	 * doesn't allows an unlimited precision, therefore the result can
	 * be a semi-random value (and the sign actually).
	 * @return the double value corresponding to this big number.
	 */
	public double doubleValue()
	{
		normalizeScale();
		// Trailing fraction zeros are removed first, which changes this object's scale and keeps
		// the divisor index small.
		return super.doubleValue() / dbl10Pow[scale];
	}
	
	public float floatValue()
	{
		return (float)doubleValue();
	}
	
	/**
	 * Converts this value to a <code>long</code> quickly.
	 * The <code>long</code> values representation doesn't allows
	 * an unlimited precision, therefore the result can be a semi-random value
	 * (and the sign actually).
	 * @return the long value corresponding to this big number.
	 */
	public long longValue()
	{
		if (scale == 0) {
			return super.longValue();
		}
		long result = 0;
		// Only integer digits are read; the fraction is truncated toward zero, and more than 18
		// integer digits overflow the long.
		for (int i=precision()-1; i >= scale; i--) {
			result *= 10;
			result += getDecDigit(i);
		}
		if (negative) {
			return -result;
		} else {
			return result;
		}
	}
	
	public boolean hasFractionalPart()
	{
		if (scale != 0) {
			for (int i=scale-1; i>=0; i--) {
				if (getDecDigit(i) != 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Converts this value to an <code>int</code> quickly.
	 * The <code>int</code> values representation doesn't allows
	 * an unlimited precision, therefore the result can be a semi-random value
	 * (and the sign actually).
	 * @return the int value corresponding to this big number.
	 */
	public int intValue(){
		return (int)longValue();
	}
	
	/**
	 * Converts this value to a <code>short</code> quickly.
	 * The <code>short</code> values representation doesn't allows
	 * an unlimited precision, therefore the result can be a semi-random value
	 * (and the sign actually).
	 * @return the short value corresponding to this big number.
	 */
	public int shortValue(){
		return(short)longValue();
	}
	
	public BigCobolDec negate()
	{
		BigCobolDec result = new BigCobolDec(this);
		result.negateMe();
		return result;
	}
	
	/**
	 * Only the two lowest words count, so just the low 18 digits of the rescaled unscaled value
	 * are returned.
	 */
	public long unscaled18Digits(int ascale)
	{
		long result;
		if (ascale == this.scale) {
			result = value[1];
			result *= VALUPLIMIT;
			result += value[0];
		} else {
			int [] v = new int[this.value.length];
			for (int i= this.value.length-1; i>=0;i--) {
				v[i] = this.value[i];
			}
			shift(v,uvi,ascale - this.scale);
			result = v[1];
			result *= VALUPLIMIT;
			result += v[0];
		}
		if (negative) {
			return -result;
		}
		return result;
	}
	
	private int minDigits()
	{
		return super.precision();
	}

		
	public int precision()
	{
		int p = super.precision();
		// A scale larger than the digit count counts as precision: 0.005 has precision 3.
		return (scale > p ? scale : p);
	}
	
	/**
	 * Normalizes the scale removing trailing zero digits of the
	 * fractional part. For example 13200.0300 normalized is
	 * 13200.03.
	 * @return The number of removed digits.
	 */
	public int normalizeScale()
	{
		int result;
		if (scale == 0  || isZero()) {
			result = scale;
			scale = 0;
		} else {
			int auvi = 0;
			while (auvi <= uvi && value[auvi] == 0) auvi++;
			// Whole zero words are first measured in MAXDECDIGITS-digit steps, then zeros are
			// counted in the lowest nonzero word, never taking off more than scale.
			int sp = auvi * MAXDECDIGITS;
			if (sp >= scale) {
				shift(-scale);
				result = scale;
				scale = 0;
			} else {
				int i;
				int end = (scale - sp);
				if (end > MAXDECDIGITS) {
					end = MAXDECDIGITS;
				}
				for (i=1; i <= end; i++) {
					if (value[auvi] % TENPOW[i] != 0) {
						break;
					}
				}
				i--;
				i += sp;
				if (i > 0) {
					shift(-i);
					result = i;
					scale -= i;
				} else {
					result = 0;
				}
			}
		}
		return result;
	}
	
}
