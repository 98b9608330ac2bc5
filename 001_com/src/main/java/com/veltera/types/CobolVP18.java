/*
 * Holds a fixed-point decimal as a long of units (lnUnscValue) plus a decimal scale, and carries
 * out the numeric base-class operations on it. Type code 0, passed to super by the constructor,
 * marks this class. An operand of that type keeps the work in long arithmetic through inherited
 * helpers such as addLn and divideLn. A type 1 operand moves the work to BigCobolDec, and types 2
 * and 3 give CobolDouble or CobolFloat results. The ...Me, set, setSize and setScale methods
 * change this object in place, while add, subtract, multiply, divide and negate hand back results.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.Config;
import com.veltera.rts.DivideByZeroException;
import com.veltera.rts.Factory;
import com.veltera.rts.Memory;

import java.math.BigDecimal;

/**
 * A numeric type that holds its value as an unscaled long together with a decimal scale.
 */
public class CobolVP18 extends CobolNum {
	/**
	 * Count of decimal places in lnUnscValue; the value is lnUnscValue divided by fact[lnScale],
	 * which the double conversions do through factDouble.
	 */
	protected int lnScale;

	/**
	 * A non-positive scale is stored as 0 with the digits kept as given. A scale above 18 drops
	 * one trailing digit per extra place, so 12345 at scale 20 becomes 123 at scale 18.
	 */
	CobolVP18(long unscaledVal,int scale) {
		super((byte)0);
		if(scale<=0)
			lnScale=0;
		else {
			for(;scale>18;scale--) // approximate the given number of digits
				unscaledVal/=10;
			lnScale=scale;
		}
		lnUnscValue=unscaledVal;
	}

	@Override
	public float floatValue() {
		return floatValue(lnUnscValue,lnScale);
	}

	@Override
	public double doubleValue() {
		return doubleValue(lnUnscValue,lnScale);
	}

	@Override
	public BigDecimal bigDecimalValue() {
		return BigDecimal.valueOf(lnUnscValue,lnScale);
	}

	@Override
	public BigCobolDec bigCobDecValue() {
		return BigCobolDec.valueOf(lnUnscValue,lnScale);
	}

	@Override
	public CobolNum set(long nLong,int nScale,boolean rounding) {
		lnUnscValue=nLong;
		lnScale=nScale;
		return this;
	}

	@Override
	public CobolNum set(BigCobolDec bd) {
		// A negative scale cannot be stored, so the value is taken as an integer; otherwise it is
		// fitted to this object's current scale, which does not change.
		if (bd.scale() < 0) {
			lnUnscValue=bd.unscaled18Digits(0);
			lnScale=0;
		} else
			lnUnscValue=bd.unscaled18Digits(lnScale);
		return this;
	}

	@Override
	public CobolNum set(double db) {
		return set(db, false);
	}
	public CobolNum set(double db, boolean rounded) {
		// Truncation toward zero by the long cast, then rounding half away from zero: 234.5 gives
		// 234 and then 235, and -234.5 gives -234 and then -235.
		double d = db * fact[lnScale];
		if(d >= fact[18]) /* overflow */
			d %= fact[18];
		lnUnscValue = (long) d;
		if (rounded) {
			if (d < 0) {
				if (d - lnUnscValue <= -0.5) { // xxx.50000
					lnUnscValue--;
				}
			} else if (d - lnUnscValue >= 0.5) { // xxx.50000
				lnUnscValue++;
			}
		}
		return this;
	}

	@Override
	public CobolNum set(float fl) {
		return set(fl, false);
	}
	/**
	 * Forty '0' characters used as a source of padding zeros for the string building in
	 * floatToUnscaledLong.
	 */
	static final char[] zeroes = { '0', '0', '0', '0', '0', '0', '0', '0',
	'0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
	'0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
	'0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
	'0', '0'
	};
	/**
	 * Works on the decimal text of Float.toString, which gives the shortest digits that identify
	 * the float, so binary noise is not scaled into the result. For 1.5f at scale 2 the text "1.5"
	 * loses its point to give "15", is padded to "150" and is parsed as 150. For 1.0E-5f at scale
	 * 6 the text is cut to "1.0", becomes "10" and then "0000010" after five zeros are inserted,
	 * and parses as 10.
	 */
	public static long floatToUnscaledLong(float f,int scale) {
		int e; 
		int exp;
		StringBuffer sb = new StringBuffer(Float.toString(f));

		int dp = sb.indexOf(".");
		if((e = sb.indexOf("E")) > 0) {
			exp = Integer.parseInt(sb.substring(e + 1));
			sb.setLength(e);
		} else
			exp = 0;
		// With no decimals wanted and no exponent, the digits before the point are the answer,
		// truncated.
		if (scale == 0 && exp == 0) {
			return Long.parseLong(sb.substring(0,dp));
		}
		if (exp > 0) {
			// A positive exponent moves the point right, so zeros are appended and dp is moved by
			// exp further down. 1.0E10 becomes "1" followed by ten zeros.
			sb.append(zeroes, 0, exp);
		}
		sb.deleteCharAt(dp);
		// A negative exponent puts its zeros in front of the digits, after any sign; a value
		// below one unit of the scale is 0.
		if (exp < 0) {
			if (exp < -scale)
				return 0;
			sb.insert(sb.charAt(0) == '-' ? 1 : 0, zeroes, 0, -exp);
			exp = 0;
		}
		dp += exp;
		//Pad end out with 0's
		int sbLength = sb.length();
		int end = dp + scale;
		if (end > sbLength) {
			sb.append(zeroes, 0, end - sbLength);
		}
		// At most 18 digits are parsed. When more are present, the leading ones are dropped, like
		// the left truncation of a decimal item.
		int start = (dp + scale) > 18 ? (dp + scale) - 18 : 0; // avoid overflow
		return Long.parseLong(sb.substring(start,dp + scale));
	}

	public CobolNum set(float fl, boolean rounded) {
		// At a positive scale the string path gives the exact decimal digits; at scale 0 the cast
		// truncates toward zero. The rounding below compares that result with the product computed
		// in floating point.
		if (lnScale > 0)
			lnUnscValue = floatToUnscaledLong(fl,lnScale);
		else
			lnUnscValue = (long)fl;
		if (rounded) {
			double d = fl * fact[lnScale];
			if(d >= fact[18]) /* overflow */
				d %= fact[18];
			if (d < 0) {
				if (d - lnUnscValue <= -0.5) { // xxx.50000
					lnUnscValue--;
				}
			} else if (d - lnUnscValue >= 0.5) { // xxx.50000
				lnUnscValue++;
			}
		}
		return this;
	}

	@Override
	public CobolNum set(CobolNum val, boolean rounded,boolean lenInBytes) {
		// Type 0 is this class, as the cast shows. Rounding from types 2 and 3 goes through the
		// floating set overloads.
		switch(val.type) {
		case 0:
			return set(((CobolVP18)val).lnUnscValue, ((CobolVP18)val).lnScale, rounded);
		case 1:
			// An item sized in bytes keeps every digit a long holds, not only 18.
			if (lenInBytes)
				return set(new BigCobolDec(val.bigCobDecValue().setScale(lnScale, rounded ? 1 : 0), 0).longValue(), lnScale, false);
			return set(val.bigCobDecValue().setScale(lnScale, rounded ? 1 : 0));
		case 2:
			return set(val.doubleValue(), rounded);
		case 3:
			return set(val.floatValue(), rounded);
		default:
			return null;
		}
	}

	@Override
	public CobolNum add(CobolNum val) {
		switch(val.type) {
		case 0:
			// Types 2 and 3 turn the result into floating point. This value is first divided by
			// factDouble[lnScale].
			return addLn(lnUnscValue,lnScale,((CobolVP18)val).lnUnscValue,((CobolVP18)val).lnScale);
		case 1:
			return addBd(new BigCobolDec(lnUnscValue, lnScale),val.bigCobDecValue());
		case 2:
			return new CobolDouble(lnUnscValue/factDouble[lnScale] + val.doubleValue());
		case 3:
			return new CobolFloat(((float)(lnUnscValue/factDouble[lnScale])) + val.floatValue());
		default:
			return null;
		}
	}

	@Override
	public void addToMe(short i) {
		lnUnscValue = lnUnscValue + i;
	}

	@Override
	public void subFromMe(short i) {
		lnUnscValue = lnUnscValue - i;
	}

	@Override
	public void multiplyByMe(short i) {
		lnUnscValue = lnUnscValue * i;
	}

	@Override
	public CobolNum multiply36(CobolNum val) {
		return multiply(val);
	}

	@Override
	public void divideIntoMe(boolean checkdivbyzero,short i) {
		if (i == 0) {
			divideIntoMeByZero(checkdivbyzero);
		} else
			lnUnscValue = lnUnscValue / i;
	}

	@Override
	public void divideIntoMeByZero(boolean checkdivbyzero) throws DivideByZeroException {
		// The divide-by-zero outcome comes from veltera.checkdiv, used only when checking is
		// requested. Negative modes log the event. Modes 3 and -3 leave the value unchanged, 2 and
		// -2 set it to 0, and 1 throws. Any other mode stores Long.MAX_VALUE as the undefined
		// result.
		int v = checkdivbyzero ? Config.getProperty("veltera.checkdiv",0) : 0;
		switch (v) {
		case -3:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
			break;
		case -2:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
			lnUnscValue = 0;
			break;
		case -1:
			Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
			lnUnscValue = Long.MAX_VALUE;
			break;
		case 1:
			throw new DivideByZeroException();
		case 2:
			lnUnscValue = 0;
			break;
		case 3:
			break;
		default:
			lnUnscValue = Long.MAX_VALUE;
		}
	}

	@Override
	public void addToMe(int i) {
		lnUnscValue = lnUnscValue + i;
	}

	@Override
	public void subFromMe(int i) {
		lnUnscValue = lnUnscValue - i;
	}

	@Override
	public void multiplyByMe(int i) {
		lnUnscValue = lnUnscValue * i;
	}

	@Override
	public void divideIntoMe(boolean checkdivbyzero,int i) {
		if (i == 0) {
			divideIntoMeByZero(checkdivbyzero);
		} else
			lnUnscValue = lnUnscValue / i;
	}

	@Override
	public void addToMe(long i) {
		lnUnscValue = lnUnscValue + i;
	}

	@Override
	public void subFromMe(long i) {
		lnUnscValue = lnUnscValue - i;
	}

	@Override
	public void multiplyByMe(long i) {
		lnUnscValue = lnUnscValue * i;
	}

	@Override
	public void divideIntoMe(boolean checkdivbyzero,long i) {
		if (i == 0) {
			divideIntoMeByZero(checkdivbyzero);
		} else
			lnUnscValue = lnUnscValue / i;
	}

	@Override
	public CobolNum add1() {
		// Unlike addToMe, this adds a whole unit, because the 1 is given at scale 0.
		return addLn(lnUnscValue,lnScale,1L,0);
	}

	@Override
	public CobolNum subtract(CobolNum val) {
		switch(val.type) {
		case 0:
			return addLn(lnUnscValue,lnScale,-val.lnUnscValue,val.scale());
		case 1:
			return addBd(new BigCobolDec(lnUnscValue, lnScale),val.bigCobDecValue().negate());
		case 2:
			return new CobolDouble(lnUnscValue/factDouble[lnScale] - val.doubleValue());
		case 3:
			return new CobolFloat(((float)(lnUnscValue/factDouble[lnScale])) - val.floatValue());
		default:
			return null;
		}
	}

	@Override
	public CobolNum subtract1() {
		return addLn(lnUnscValue,lnScale,-1L,0);
	}

	@Override
	public CobolNum multiply(CobolNum val) {
		switch(val.type) {
		case 0:
			return multiplyLn(lnUnscValue,lnScale,((CobolVP18)val).lnUnscValue,((CobolVP18)val).lnScale);
		case 1:
			return multiplyBd(new BigCobolDec(lnUnscValue, lnScale),val.bigCobDecValue());
		case 2:
			return new CobolDouble(lnUnscValue/factDouble[lnScale] * val.doubleValue());
		case 3:
			return new CobolFloat(((float)(lnUnscValue/factDouble[lnScale])) * val.floatValue());
		default:
			return null;
		}
	}

	@Override
	public CobolNum divide(boolean checkdivbyzero,CobolNum val, int scale, boolean rounding) {
		switch(val.type) {
		case 0:
			return divideLn(checkdivbyzero,lnUnscValue,lnScale,((CobolVP18)val).lnUnscValue,((CobolVP18)val).lnScale,scale,rounding);
		case 1:
			return divideBd(checkdivbyzero,new BigCobolDec(lnUnscValue, lnScale),val.bigCobDecValue(),scale,rounding);
		case 2:
			return new CobolDouble(lnUnscValue/factDouble[lnScale] / val.doubleValue());
		case 3:
			return new CobolFloat(((float)(lnUnscValue/factDouble[lnScale])) / val.floatValue());
		default:
			return null;
		}
	}

	@Override
	public void toCobolByteArray(byte[] target,int len,byte[] encoded_digits) {
		int i,zeros;
		long val = lnUnscValue < 0 ? -lnUnscValue : lnUnscValue;

		int digits = getNumDigits(val);
		if((zeros = len - digits) > 0) {
			for(i = 0;i < zeros;i++)
				target[i] = encoded_digits[0];
			digits = digits - 1;
		} else {
			digits = digits - 1;
			// drop the leading digits that do not fit
			while(zeros < 0) {
				val = val % fact[digits];
				zeros = zeros + 1;
				digits = digits - 1;
			}
			i = 0;
		}
		while(i < len) {
			target[i++] = encoded_digits[(int)(val / fact[digits])];
			val = val % fact[digits];
			digits = digits - 1;		
		}
	}

	@Override
	public int toByteArray(byte[] target) {
		return toByteArray(lnUnscValue,lnScale,target);
	}

	@Override
	public boolean isOverflow(CobolNum dest,int destIntPart) {
		int tot;
		switch(dest.type) {
		case 0:
			// When the target holds more than 18 digits, a long at this scale cannot exceed it, so
			// no overflow is reported. Otherwise the limits for tot digits decide.
			if((tot = destIntPart+lnScale) > 18)
				return false;
			if(lnUnscValue < 0)
				return lnUnscValue < factMin[tot];
			return lnUnscValue > factMax[tot];
		case 1:
			if((tot = destIntPart + lnScale) > 18)
				return false;
			if (lnUnscValue < 0)
				return lnUnscValue < factMin[tot];
			return lnUnscValue > factMax[tot];
		case 2:
		case 3:
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean isOverflowByte(CobolNum dest,int nBytes,boolean signed) {
		switch(dest.type) {
		case 1: // We don't overflow in byte
		case 2:
		case 3:
			return false;
		case 0:
			// Only a type 0 target of up to 8 bytes is checked, with the scale difference passed
			// so the helper can line up the two scales.
			return nBytes <= 8 ? isLongOverflowByte(lnUnscValue,nBytes,signed,lnScale-dest.scale()) : false;
		default:
			return false;
		}
	}

	@Override
	public int compareTo(CobolNum val) {
		switch(val.type) {
		case 0:
			return compareLn(lnUnscValue,lnScale,val.lnUnscValue, val.scale());
		case 1:
			return compareBd(new BigCobolDec(lnUnscValue, lnScale),val.bigCobDecValue());
		case 2: {
			double dDiff = doubleValue() - val.doubleValue();
			if (dDiff < 0)
				return -1;
			else if (dDiff > 0)
				return 1;
			return 0;
		}
		case 3: {
			float fDiff = floatValue() - val.floatValue();
			if (fDiff < 0)
				return -1;
			else if (fDiff > 0)
				return 1;
			return 0;
		}
		default:
			return 0;
		}
	}

	@Override
	public int compareTo(long val, int scale) {
		return compareLn(lnUnscValue,lnScale,val,scale);
	}

	@Override
	public long getUnscaledLong(boolean[] overflow) {
		overflow[0] = false;
		return lnUnscValue;
	}

	@Override
	public long getUnscaledLong() {
		return lnUnscValue;
	}

	@Override
	public void toBinaryByteArray(Memory target,int start,int len) {
		// this code does not typecheck len
		if(lnUnscValue >= 0) {
			while(len > 8) {
				target.put(start++, (byte)0);
				len--;
			}
		} else {
			while(len > 8) {
				target.put(start++, (byte) ~0);
				len--;
			}
		}
		for(int i = len-1;i > 0;i--)
			target.put(start++, (byte)(lnUnscValue >>> (i << 3)));
		target.put(start, (byte)(lnUnscValue & 0xFF));
	}

	@Override
	public void toBinaryByteArray(byte[] target,int start,int len) {
		// this code does not typecheck len
		if(lnUnscValue >= 0) {
			while(len > 8) {
				target[start++] = 0;
				len--;
			}
		} else {
			while(len > 8) {
				target[start++] = (byte) ~0;
				len--;
			}
		}
		for(int i = len-1;i > 0;i--)
			target[start++] = (byte)(lnUnscValue >>> (i << 3));
		target[start] = (byte)(lnUnscValue & 0xFF);
	}

	@Override
	public void setSizeDigit(int intPart,int decPart) {
		// Java's % keeps the sign of the dividend, so -12345 kept to 3 digits becomes -345.
		lnUnscValue = lnUnscValue % fact[intPart+decPart];
	}

	@Override
	public void setSizeByteUnsigned(int nBytes) {
		lnUnscValue = lnUnscValue & factBytes[nBytes][0];
	}

	@Override
	public void setSizeByteSigned(int nBytes) {
		if((lnUnscValue & factBytes[nBytes][3]) != 0) {
			// & binds tighter than |, so the value is masked first and the factBytes[nBytes][2]
			// pattern is then ORed in.
			lnUnscValue = lnUnscValue & factBytes[nBytes][1] | 
			factBytes[nBytes][2];
		} else
			lnUnscValue = lnUnscValue & factBytes[nBytes][1];
	}

	@Override
	public void setScale(int scale,boolean rounding,boolean lenInBytes) {
		// computeUnscValue needs the old lnScale, so lnScale may only be replaced afterwards.
		lnUnscValue = computeUnscValue(lnUnscValue,lnScale,scale,rounding,lenInBytes);
		lnScale = scale;
	}

	@Override
	public final void roundUpIfNeeded(int scaleDiff) {
		lnUnscValue = roundUpIfNeeded(lnUnscValue,scaleDiff);
	}

	@Override
	public int scale() {
		return lnScale;
	}

	@Override
	public int precision() {
		return getNumDigits(lnUnscValue);
	}

	@Override
	public int signum() {
		return lnUnscValue > 0 ? 1 : (lnUnscValue < 0 ? -1 : 0);
	}

	@Override
	public void negateMe() {
		lnUnscValue = -lnUnscValue;
	}

	@Override
	public CobolNum negate() {
		return new CobolVP18(-lnUnscValue,lnScale);
	}

	@Override
	public void shift(int tenExp) {
		if (tenExp < 0)
			lnUnscValue = lnUnscValue / fact[-tenExp];
		else
			lnUnscValue = lnUnscValue * fact[tenExp];
	}

	@Override
	public String toString() {
		String result;
		if (lnScale == 0) {
			result = Long.toString(lnUnscValue);
		} else {
			boolean sign;
			if (lnUnscValue < 0) {
				result = Long.toString(-lnUnscValue);
				sign = true;
			} else {
				result = Long.toString(lnUnscValue);
				sign = false;
			}
			// For -5 at scale 3, the text "5" gives strLen -2. It is padded to "005", becomes
			// "0.005", and the sign makes it "-0.005". 12345 at scale 2 gives "123.45".
			int strLen = result.length() - lnScale;
			if (strLen > 0) {
				result = result.substring(0, strLen) + "." + result.substring(strLen);
			} else {
				while(result.length() < lnScale)
					result = "0" + result;
				result="0."+result;
			}
			if (sign)
				result = "-" + result;
		}
		return result;
	}

	@Override
	public int shortValue() {
		// The division truncates toward zero, and the cast then keeps only the low bits of a
		// quotient that is too large.
		return (short)(lnUnscValue/fact[lnScale]);
	}
	@Override
	public int intValue() {
		return (int)(lnUnscValue/fact[lnScale]);
	}
	@Override
	public long longValue() {
		return lnUnscValue/fact[lnScale];
	}

	@Override
	public int shortValue(boolean rounding) {
		if (rounding && lnScale > 0) {
			return (short)(roundUpIfNeeded(lnUnscValue,lnScale)/fact[lnScale]);
		} else
			return (short)(lnUnscValue/fact[lnScale]);
	}
	@Override
	public int intValue(boolean rounding) {
		if (rounding && lnScale > 0) {
			return (int)(roundUpIfNeeded(lnUnscValue,lnScale)/fact[lnScale]);
		} else
			return (int)(lnUnscValue/fact[lnScale]);
	}
	@Override
	public long longValue(boolean rounding) {
		if (rounding && lnScale > 0) {
			return roundUpIfNeeded(lnUnscValue,lnScale)/fact[lnScale];
		} else
			return lnUnscValue/fact[lnScale];
	}

	@Override
	public CobolNum integerFunc() {
		// Floor rather than truncation: -2.5 (-25 at scale 1) gives lval -2 with remainder -5, so
		// the result is -3, while integerPart below gives -2.
		long lval = lnUnscValue/fact[lnScale];
		if (lnUnscValue < 0 && (lnUnscValue%fact[lnScale]) != 0)
			return new CobolVP18(lval-1,0);
		return new CobolVP18(lval,0);
	}

	@Override
	public CobolNum integerPart() {
		return new CobolVP18(lnUnscValue/fact[lnScale],0);
	}

}
