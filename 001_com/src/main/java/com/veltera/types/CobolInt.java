/*
 * Represents a COBOL integer as an unscaled long, building on CobolVP18 with scale 0 passed at
 * construction. Mixed operations dispatch on the other operand's type code. Code 0 uses the long
 * helpers with both scales and code 1 goes through BigCobolDec. Codes 2 and 3 compute in double or
 * float and wrap the result with CobolNum.noo. In-place methods change lnUnscValue directly and
 * send a zero divisor to divideIntoMeByZero, whose behavior is picked by the veltera.checkdiv
 * setting. The sizing methods cut the value down to a digit or byte width.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.Config;
import com.veltera.rts.DivideByZeroException;
import com.veltera.rts.Factory;
import com.veltera.rts.VelteraRuntimeException;

import java.math.BigDecimal;

public class CobolInt extends CobolVP18 {
	public CobolInt(long unscaledVal) {
		super(unscaledVal, 0);
	}

	public CobolNum set(long nLong, int nScale, boolean rounded) {
		// Leaves the rescaling from nScale to scale 0 to computeUnscValue, passing the rounding
		// flag through.
		lnUnscValue = computeUnscValue(nLong, nScale, 0, rounded, true);
		return this;
	}

	public CobolNum set(BigCobolDec bd) {
		lnUnscValue = bd.unscaled18Digits(0);
		return this;
	}

	public CobolNum set(double db) {
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		lnUnscValue = (long)db;
		return this;
	}

	public CobolNum set(CobolNum val, boolean rounded, boolean lenInBytes) {
		// Type 0 reuses the long path; type 1 goes through BigCobolDec, where lenInBytes chooses
		// longValue over the 18-digit unscaled form; types 2 and 3 truncate and then adjust; any
		// other type leaves the value unchanged.
		switch (val.type) {
			case 0:
				return set(val.lnUnscValue, val.scale(), rounded);
			case 1:
				if (lenInBytes) {
					if (rounded) {
						lnUnscValue = val.bigCobDecValue().setScale(0, 1).longValue();
					} else {
						lnUnscValue = val.bigCobDecValue().longValue();
					}
				} else {
					if (rounded) {
						lnUnscValue = val.bigCobDecValue().setScale(0, 1).unscaled18Digits(0);
					} else {
						lnUnscValue = val.bigCobDecValue().unscaled18Digits(0);
					}
				}
				return this;
			case 2:
				lnUnscValue = (long)val.doubleValue();
				// Rounds half away from zero: 2.7 truncates to 2, the remainder 0.7 is at least
				// 0.5, giving 3; -2.5 truncates to -2, the remainder -0.5 is at most -0.5, giving
				// -3. Exactly 0 takes the negative branch with remainder 0 and stays 0.
				if (rounded) {
					if (val.doubleValue() > 0) {
						if (val.doubleValue() - lnUnscValue >= 0.5) {
							lnUnscValue++;
						}
					} else {
						if (val.doubleValue() - lnUnscValue <=- 0.5) {
							lnUnscValue--;
						}
					}
				}
				return this;
			case 3:
				lnUnscValue = (long)val.floatValue();
				if (rounded) {
					if (val.floatValue() > 0) {
						if (val.floatValue() - lnUnscValue >= 0.5) {
							lnUnscValue++;
						}
					} else {
						if (val.floatValue() - lnUnscValue <=- 0.5) {
							lnUnscValue--;
						}
					}
				}
				return this;
		}
		return this;
	}

	public void divideIntoMeByZero(boolean checkdivbyzero)
			throws DivideByZeroException {
		// Unlike the float version, the undefined-result modes store Long.MAX_VALUE whatever the
		// dividend's sign; -3 and -2 log and then act as 3 and 2.
		int v=checkdivbyzero?Config.getProperty("veltera.checkdiv",0):0;
		switch(v){
			case 1: // trap
				throw new DivideByZeroException();
			case 3: // keep the current value
				break;
			case 2: // result is 0
				lnUnscValue=0;
				break;
			case -3: // logged, keep the current value
				Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
				break;
			case -2: // logged, result is 0
				Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
				lnUnscValue=0;
				break;
			case -1: // logged, maximum value
				Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
				lnUnscValue = Long.MAX_VALUE;
				break;
			default:
				lnUnscValue = Long.MAX_VALUE;
				break;
		}
	}

	public CobolNum add(CobolNum val) {
		// For types 2 and 3 the long is divided by factDouble[lnScale] into a floating value
		// before adding, and noo wraps the result; an unknown type returns this unchanged.
		switch (val.type) {
			case 0:
				return addLn(lnUnscValue, lnScale, val.lnUnscValue, val.scale());
			case 1:
				return addBd(new BigCobolDec(lnUnscValue, lnScale), val.bigCobDecValue());
			case 2:
				return CobolNum.noo(lnUnscValue / factDouble[lnScale] + val.doubleValue());
			case 3:
				return CobolNum.noo((float)(lnUnscValue / factDouble[lnScale] + val.floatValue()));
		}
		return this;
	}

	public void addToMe(short i) {
		// The short operand is widened to long, so the full current value is kept for the add.
		lnUnscValue = lnUnscValue + i;
	}

	public void subFromMe(short i) {
		lnUnscValue = lnUnscValue - i;
	}

	public void multiplyByMe(short i) {
		lnUnscValue = lnUnscValue * i;
	}

	public void divideIntoMe(boolean checkdivbyzero, short i) {
		// A zero divisor never reaches the division; otherwise Java integer division truncates
		// toward zero, so 7/2 gives 3 and -7/2 gives -3.
		if (i == 0) divideIntoMeByZero(checkdivbyzero);
		else lnUnscValue = lnUnscValue / i;
	}

	public void addToMe(int i) {
		lnUnscValue = lnUnscValue + i;
	}

	public void subFromMe(int i) {
		lnUnscValue = lnUnscValue - i;
	}

	public void multiplyByMe(int i) {
		lnUnscValue = lnUnscValue * i;
	}

	public void divideIntoMe(boolean checkdivbyzero, int i) {
		if (i == 0) divideIntoMeByZero(checkdivbyzero);
		else lnUnscValue = lnUnscValue / i;
	}

	public void addToMe(long i) {
		lnUnscValue += i;
	}

	public void subFromMe(long i) {
		lnUnscValue -= i;
	}

	public void multiplyByMe(long i) {
		lnUnscValue *= i;
	}

	public void divideIntoMe(boolean checkdivbyzero, long i) {
		if (i == 0) divideIntoMeByZero(checkdivbyzero);
		else lnUnscValue /= i;
	}

	public CobolNum add1() {
		// Both increment helpers return a new object instead of changing this one.
		return addLn(lnUnscValue,lnScale, 1,0);
	}
	public CobolNum subtract(CobolNum val) {
		// Subtraction reuses the addition helpers with the negated operand; an unknown type yields
		// null, unlike add.
		switch (val.type) {
			case 0:
				return addLn(lnUnscValue,lnScale,-val.lnUnscValue, val.scale());
			case 1:
				return addBd(new BigCobolDec(lnUnscValue,lnScale), val.bigCobDecValue().negate());
			case 2:
				return CobolNum.noo(lnUnscValue / factDouble[lnScale] - val.doubleValue());
			case 3:
				return CobolNum.noo((float)(lnUnscValue / factDouble[lnScale] - val.floatValue()));
		}

		return null;
	}

	public CobolNum subtract1() {
		return addLn(lnUnscValue,lnScale,-1,0);
	}

	public CobolNum multiply(CobolNum val) {
		switch (val.type) {
			case 0:
				return multiplyLn(lnUnscValue,lnScale, val.lnUnscValue, val.scale());
			case 1:
				return multiplyBd(new BigCobolDec(lnUnscValue,lnScale), val.bigCobDecValue());
			case 2:
				return CobolNum.noo(lnUnscValue / factDouble[lnScale] * val.doubleValue());
			case 3:
				return CobolNum.noo((float)(lnUnscValue / factDouble[lnScale] * val.floatValue()));
		}

		return null;
	}

	public CobolNum divide(boolean checkdivbyzero, CobolNum val, int scale, boolean rounding) {
		switch (val.type) {
			case 0:
				return divideLn(checkdivbyzero, lnUnscValue, lnScale, val.lnUnscValue, val.scale(), scale, rounding);
			case 1:
				return divideBd(checkdivbyzero, new BigCobolDec(lnUnscValue,lnScale), val.bigCobDecValue(), scale, rounding);
			case 2:
				return CobolNum.noo(lnUnscValue / factDouble[lnScale] / val.doubleValue());
			case 3:
				return CobolNum.noo((float)(lnUnscValue / factDouble[lnScale] / val.floatValue()));
		}

		return null;
	}

	public int compareTo(CobolNum val) {
		// Type 0 compares as scaled longs; every other type turns both sides into BigCobolDec, so
		// double and float operands are compared through their decimal form.
		switch (val.type) {
			case 0:
				return compareLn(lnUnscValue,lnScale,val.lnUnscValue,val.scale());
			case 1: case 2: case 3:
				return compareBd(new BigCobolDec(lnUnscValue,lnScale),val.bigCobDecValue());
		}
		return 0;
	}

	public int compareTo(long val, int scale) {
		return compareLn(lnUnscValue,lnScale, val, scale);
	}

	public CobolNum max(CobolNum val) {
		switch (val.type) {
			case 0:
				// Only a strictly smaller this returns val, so equal values return this; an
				// unknown type yields null.
				return (compareLn(lnUnscValue,lnScale,val.lnUnscValue,val.scale()) < 0 ? val:this);
			case 1: case 2: case 3:
				return (compareBd(new BigCobolDec(lnUnscValue,lnScale),val.bigCobDecValue()) < 0 ? val:this);
		}
		return null;
	}

	public long getUnscaledLong(boolean[] overflow) {
		// The stored long is already the unscaled form, so the flag is always cleared.
		overflow[0] = false;
		return lnUnscValue;
	}
	public long getUnscaledLong() {
		return lnUnscValue;
	}

	//truncate higher digits if needed
	public void setSizeDigit(int intPart, int decPart) {
		// Java's remainder keeps the sign of the dividend, so a negative value stays negative
		// after its higher digits are dropped.
		lnUnscValue %= fact[intPart + decPart];
	}

	//truncate higher bytes if needed
	public void setSizeByteUnsigned(int nBytes) {
		lnUnscValue = lnUnscValue & factBytes[nBytes][0];
	}

	//truncate higher bytes if needed
	public void setSizeByteSigned(int nBytes) {
		// When the test mask at index 3 hits a set bit, the value is masked with index 1 and the
		// bits of index 2 are forced on; otherwise it is only masked with index 1.
		if ((lnUnscValue & factBytes[nBytes][3]) != 0) {
			lnUnscValue = lnUnscValue & factBytes[nBytes][1] | factBytes[nBytes][2];
		} else {
			lnUnscValue = lnUnscValue & factBytes[nBytes][1];
		}
	}

	public void setScale(int scale, boolean rounding) {
		// Any nonzero scale is rejected with error code 3, since scale() here is fixed at 0; zero
		// is accepted with no change.
		if (scale != 0)
			throw new VelteraRuntimeException(3, "CobolInt scale != 0: " + scale);
	}

	public int scale() {
		return 0;
	}
	public int precision() {
		// Gives the digit count of the unscaled value via getNumDigits, while scale stays fixed at
		// 0.
		return getNumDigits(lnUnscValue);
	}

	public int signum() {
		if (lnUnscValue > 0) return 1;
		if (lnUnscValue == 0) return 0;
		return -1;
	}

	public void negateMe() {
		// Assigns the negation; Long.MIN_VALUE stays Long.MIN_VALUE, since its negation overflows.
		lnUnscValue =- lnUnscValue;
	}

	public CobolNum negate() {
		return CobolNum.noo(-lnUnscValue, lnScale);
	}

	public String toString() {
		// Prints the unscaled long with no decimal point, ignoring lnScale.
		return ""+lnUnscValue;
	}

	public double doubleValue() {
		return lnUnscValue;
	}

	public float floatValue() {
		// Float keeps only 24 significant bits, so longs above 2^24 in magnitude may be rounded.
		return lnUnscValue;
	}

	public int shortValue() {
		return (short)lnUnscValue;
	}

	public int intValue() {
		return (int)lnUnscValue;
	}

	public long longValue() {
		return lnUnscValue;
	}

	/**
	 * The rounding flag has no effect in these three methods: the long is returned or narrowed by
	 * plain casts.
	 */
	public final int shortValue(boolean rounding) {
		return (short)lnUnscValue;
	}

	public final int intValue(boolean rounding) {
		return (int)lnUnscValue;
	}

	public final long longValue(boolean rounding) {
		return lnUnscValue;
	}

	public BigCobolDec bigCobDecValue() {
		return BigCobolDec.valueOf(lnUnscValue, lnScale);
	}

	public int toByteArray(byte[] buffer) {
		return toByteArray(lnUnscValue, lnScale, buffer);
	}

	public boolean isOverflow(CobolNum dest, int destIntPart) {
		int tot;
		// tot counts the digits the destination can take. Beyond 18 the long check is skipped and
		// no overflow is reported; otherwise the value is checked against the factMin or factMax
		// entry for tot. Types 2 and 3 never overflow.
		switch (dest.type) {
			case 0:
				tot = destIntPart + lnScale;
				if (tot > 18) return false;
				if (lnUnscValue < 0) {
					return lnUnscValue < factMin[tot];
				}
				return lnUnscValue > factMax[tot];
			case 1:
				tot = destIntPart + lnScale;
				if (tot > 18) return false;
				if (lnUnscValue < 0) {
					return lnUnscValue < factMin[tot];
				}
				return lnUnscValue > factMax[tot];
			case 2:
			case 3:
				return false;
		}
		return false;
	}

	public boolean isOverflowByte(CobolNum dest, int nBytes, boolean signed) {
		switch (dest.type) {
			case 0:
			case 1:
				// Only widths up to 8 bytes are checked, with the destination's scale negated for
				// isLongOverflowByte; wider destinations report no overflow.
				if (nBytes <= 8) {
					return isLongOverflowByte(lnUnscValue, nBytes, signed, -dest.scale());
				}
				return false;
			case 2:
			case 3:
				return false;
		}
		return false;
	}

	public BigDecimal bigDecimalValue() {
		// BigDecimal.valueOf(long, int) builds the exact value, unscaled times ten to the minus
		// lnScale, with no rounding.
		return BigDecimal.valueOf(lnUnscValue, lnScale);
	}
}
