/*
 * Holds a COBOL numeric value as a BigCobolDec and implements the CobolNum operations on it:
 * conversions to Java numbers, in-place and result-returning arithmetic, comparisons, overflow
 * checks, resizing and byte encodings. Each binary operation dispatches on the other operand's
 * type code. Codes 0 and 1 are combined as BigCobolDec through the addBd, multiplyBd, divideBd and
 * compareBd helpers, while codes 2 and 3 fall back to double or float arithmetic. The in-place
 * methods replace or change the single bigDecValue field. Division by a zero primitive goes
 * through divideIntoMeByZero, whose outcome depends on a runtime configuration value.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.math.BigCobolInt;
import com.veltera.rts.Config;
import com.veltera.rts.DivideByZeroException;
import com.veltera.rts.Factory;
import com.veltera.rts.Memory;

import java.math.BigDecimal;
import java.math.BigInteger;

public class CobolVP31 extends CobolNum {

    /**
     * The only state of the number; shift, narrowMe, andMe and roundUpIfNeeded change it in place,
     * while the other mutators assign a new BigCobolDec.
     */
    private BigCobolDec bigDecValue;


    CobolVP31(BigCobolDec val) {
        // Type code 1 marks this number for the type switches in the arithmetic and compare
        // methods.
        super((byte) 1);
        bigDecValue = val;
    }

    CobolVP31(BigDecimal val) {
        super((byte) 1);
        // Rebuilds the value from the BigDecimal's unscaled two's-complement bytes and its scale,
        // e.g. 12.34 becomes unscaled 1234 with scale 2.
        bigDecValue = new BigCobolDec(val.unscaledValue().toByteArray(),true, val.scale());
    }

    public float floatValue() {
        return bigDecValue.floatValue();
    }

    public double doubleValue() {
        return bigDecValue.doubleValue();
    }

    public BigDecimal bigDecimalValue() {
        // The reverse of the BigDecimal constructor: the unscaled bytes go through BigInteger,
        // which reads them as big-endian two's complement, and the scale is reapplied.
        return  new BigDecimal(new BigInteger(bigDecValue.toByteArray()), bigDecValue.scale());
    }

    public BigCobolDec bigCobDecValue() {
        // Returns the field itself, so a caller that changes it in place changes this number.
        return bigDecValue;
    }

    public CobolNum set(long nLong, int nScale, boolean rounding) {
        bigDecValue = new BigCobolDec(nLong,nScale);
        return this;
    }

    public CobolNum set(BigCobolDec bd) {
        bigDecValue = new BigCobolDec(bd);
        return this;
    }

    public CobolNum set(double db) {
        bigDecValue = new BigCobolDec(db);
        return this;
    }

    public CobolNum set(float fl) {
        bigDecValue = new BigCobolDec(fl);
        return this;
    }

    public CobolNum set(CobolNum val, boolean rounded, boolean lenInBytes) {
        // With rounding, the incoming value is rescaled to this number's current scale using mode
        // 1, the mode setScale below picks for rounding; without rounding, the value is taken with
        // its own scale.
        if (rounded) {
            bigDecValue = val.bigCobDecValue().setScale(bigDecValue.scale(), 1);
            return this;
        }
        else
            return set(val.bigCobDecValue());
    }



    public  CobolNum add(CobolNum val) {
        switch (val.type) {
            case 0:
                // A type 0 operand carries a long unscaled value and a scale, so it is wrapped as
                // a BigCobolDec first; e.g. unscaled 1234 with scale 2 adds as 12.34.
                return addBd(bigDecValue,new BigCobolDec(val.lnUnscValue, val.scale()));
            case 1:
                return addBd(bigDecValue,val.bigCobDecValue());
            case 2:
            case 3:
                // Types 2 and 3 turn the result into a CobolDouble built with double arithmetic.
                return new CobolDouble(bigDecValue.doubleValue() + val.doubleValue());
        }
        // Any other type code yields null.
        return null;
    }


    public void addToMe(short i) {
        bigDecValue = bigDecValue.add(BigCobolDec.valueOf(i));
    }
    public void subFromMe(short i) {
        bigDecValue = bigDecValue.subtract(BigCobolDec.valueOf(i));
    }
    public void multiplyByMe(short i) {
        bigDecValue = bigDecValue.multiply(BigCobolDec.valueOf(i));
    }
    public void divideIntoMe(boolean checkdivbyzero, short i)  {
        // A zero divisor never reaches divide; the configured zero-division policy decides the
        // result instead.
        if (i == 0)
            divideIntoMeByZero(checkdivbyzero);
        else
            bigDecValue = bigDecValue.divide(BigCobolDec.valueOf(i), 0);
    }
    public void divideIntoMeByZero(boolean checkdivbyzero) throws DivideByZeroException {
        // The policy is read only when checkdivbyzero is set; otherwise v is 0, which lands in the
        // default branch and stores OVERFLOW_BD. Negative codes log before acting: 2 and -2 store
        // a fresh BigCobolDec, 3 and -3 leave the value untouched as if dividing by 1, -1 stores
        // OVERFLOW_BD, and 1 throws.
        int v = checkdivbyzero ? Config.getProperty("veltera.checkdiv", 0) : 0;
        switch (v) {
        default:
            bigDecValue = OVERFLOW_BD;
            break;

        case 3:
            break;

        case 2:
            bigDecValue = new BigCobolDec();
            break;

        case -1:
            Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
            bigDecValue = OVERFLOW_BD;
            break;

        case -2:
            Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
            bigDecValue = new BigCobolDec();
            break;

        case -3:
            Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
            break;

        case 1:
            throw new DivideByZeroException();
       }
    }



    public void addToMe(int i) {
        bigDecValue = bigDecValue.add(BigCobolDec.valueOf(i));
    }
    public void subFromMe(int i) {
        bigDecValue = bigDecValue.subtract(BigCobolDec.valueOf(i));
    }
    public void multiplyByMe(int i) {
        bigDecValue = bigDecValue.multiply(BigCobolDec.valueOf(i));
    }
    public void divideIntoMe(boolean checkdivbyzero, int i)  {
        if (i == 0)
            divideIntoMeByZero(checkdivbyzero);
        else
            bigDecValue = bigDecValue.divide(BigCobolDec.valueOf(i), 0);
    }

    public void addToMe(long i) {
        bigDecValue = bigDecValue.add(BigCobolDec.valueOf(i));
    }
    public void subFromMe(long i) {
        bigDecValue = bigDecValue.subtract(BigCobolDec.valueOf(i));
    }
	
    public void multiplyByMe(long i) {
        bigDecValue = bigDecValue.multiply(BigCobolDec.valueOf(i));
    }
    public void divideIntoMe(boolean checkdivbyzero, long i)  {
        if (i == 0)
            divideIntoMeByZero(checkdivbyzero);
        else
            bigDecValue = bigDecValue.divide(BigCobolDec.valueOf(i), 0);
    }

	
    public CobolNum add1() {
        return addBd(bigDecValue,BigCobolDec.valueOf(1L));
    }


    public CobolNum subtract(CobolNum val) {
        switch (val.type) {
            case 0:
                // Subtraction is addition of the negated operand; for type 0 the long unscaled
                // value is negated before wrapping.
                return addBd(bigDecValue, new BigCobolDec(-val.lnUnscValue, val.scale()));
            case 1:
                return addBd(bigDecValue, val.bigCobDecValue().negate());
            case 2:
            case 3:
                return new CobolDouble(bigDecValue.doubleValue() - val.doubleValue());
            }
        return null;
    }

	
    public CobolNum subtract1() {
        return addBd(bigDecValue, BigCobolDec.valueOf(-1L));
    }

	
    public CobolNum multiply(CobolNum val) {
        switch (val.type) {
            case 0:
            case 1:
                // Types 0 and 1 both go through bigCobDecValue, unlike add and subtract, which
                // build a type 0 operand from its unscaled long.
                return multiplyBd(bigDecValue,val.bigCobDecValue());
            case 2:
            case 3:
                return new CobolDouble(bigDecValue.doubleValue() * val.doubleValue());
        }
        return null;
    }

	
    public CobolNum multiply36(CobolNum val) {
        // Skips the type dispatch, so the operand is always combined through its bigCobDecValue.
        return multiplyBd(bigCobDecValue(),val.bigCobDecValue());
    }

	
    public CobolNum divide(boolean checkdivbyzero, CobolNum val, int scale, boolean rounding)  {
        switch (val.type) {
            case 0:
                return divideBd(checkdivbyzero,bigDecValue,val.bigCobDecValue(),scale,rounding);
            case 1:
                return divideBd(checkdivbyzero,bigDecValue,val.bigCobDecValue(),scale,rounding);
            case 3:
            case 2:
                // Types 2 and 3 use plain double division, so scale and rounding are not applied.
                return new CobolDouble(bigDecValue.doubleValue() / val.doubleValue());
        }
        return null;
    }


    public void toCobolByteArray(byte target[], int len, byte[] encoded_digits) {
        bigDecValue.toCobolByteArray(target,len,encoded_digits);
    }

    public int toByteArray(byte target[]) {
        // Formats with the PicDisplay digit encoding and returns the count given by
        // BigCobolDec.toByteArray.
        return bigDecValue.toByteArray(target,PicDisplay.encoded_digits);
    }

    public boolean isOverflow(CobolNum dest, int destIntPart) {
        switch (dest.type) {
            case 0:
            case 1:
                // Precision minus scale counts integer digits: 123.45 has precision 5 and scale 2,
                // so its 3 integer digits overflow a destination with destIntPart 2.
                return bigDecValue.precision() - bigDecValue.scale() > destIntPart;
            case 3:
            case 2:
                return false;
        }
        return false;
    }

    public boolean isOverflowByte(CobolNum dest, int nBytes, boolean signed)  {
        switch (dest.type) {
            case 0:
            case 1:
                // The limit row is chosen by nBytes and the column by signedness, with 8-byte
                // fields always taking column 1.
                BigCobolInt myFact = factBytesBigInt[nBytes][signed ? 1 : nBytes == 8 ? 1 : 0];
                BigCobolInt myBDV = bigDecValue;
                // Both sides are brought to a common scale before comparing, and the shifted side
                // is copied first because shift works in place. E.g. this scale 3 and dest scale 1
                // give scaleDiff 2, so a copy of the own value is shifted by -2.
                int scaleDiff = scale() - dest.scale();
                if ( scaleDiff > 0 ) {
                    myBDV = new BigCobolInt(myBDV);
                    myBDV.shift(-scaleDiff);
                } else if ( scaleDiff < 0 ) {
                    myFact = new BigCobolInt(myFact);
                    myFact.shift(scaleDiff);
                }
                // Only magnitudes are compared, so a negative value overflows under the same limit
                // as a positive one.
                return (myBDV.absCompareTo(myFact) > 0);
            case 3:
            case 2:
                return false;
        }
        return false;
    }

    public int compareTo(CobolNum val) {
        switch (val.type) {
            case 0:
            case 1:
                return compareBd(bigDecValue,val.bigCobDecValue());
            case 2:
                // Type 2 is ordered through double subtraction and type 3 through float
                // subtraction, each mapped to -1, 0 or 1.
                double dDiff = doubleValue() - val.doubleValue();
                if (dDiff < 0)
                    return -1;
                else if (dDiff > 0)
                    return 1;
                else
                    return 0;
            case 3:
                float fDiff = floatValue() - val.floatValue();
                if (fDiff < 0)
                    return -1;
                else if (fDiff > 0)
                    return 1;
                else
                    return 0;
        }
        return 0;
    }

    public int compareTo(long val, int scale) {
        return compareBd(bigDecValue,new BigCobolDec(val,scale));
    }

    public long getUnscaledLong(boolean[] overflow) {
        // This first result, taken at scale 0, is what comes back when the value has more than 18
        // digits.
        long longVal = bigDecValue.setScale(0).unscaled18Digits(0);
        overflow[0] = (bigDecValue.precision() > 18);
        if (! overflow[0]) {
            int sc = bigDecValue.scale();
            // Otherwise the unscaled digits are read at the value's own scale, and a negative
            // scale is folded back in by multiplying with fact[-sc].
            longVal = bigDecValue.unscaled18Digits(sc);
            if (sc < 0)
                longVal *= fact[-sc];
        }
        return longVal;
    }
    /**
     * Receives the overflow flag for the no-argument getUnscaledLong, whose caller never reads it.
     */
    private static boolean dummy[] = new boolean[1];

    public long getUnscaledLong() {
        return getUnscaledLong(dummy);
    }

    public void toBinaryByteArray(Memory target, int start, int len) {

        // The unscaled value as big-endian two's complement, the form bigDecimalValue also relies
        // on; the scale is not written.
        byte[] bnum = bigDecValue.toByteArray();

        // Pads the high end up to len with the sign byte, 0xff for negatives and 0 otherwise; e.g.
        // -2 is the single byte 0xFE and becomes FF FF FF FE for len 4.
        switch (bigDecValue.signum()) {

            case -1:
                while (len > bnum.length) {
                    target.put(start++, (byte) 0xff);
                    len--;
                }
                break;

            case 0:
            case 1:
                while (len > bnum.length) {
                    target.put(start++,(byte) 0);
                    len--;
                }
                break;

            default:
                break;
        }
        // After padding, len is at most bnum.length, so this copies the low len bytes; a longer
        // bnum loses its high-order bytes, e.g. three bytes into len 2 keep bnum[1] and bnum[2].
        for(int i=bnum.length-len;i < bnum.length;i++) {
            target.put(start++,bnum[i]);
        }
    }

    /**
     * Same encoding as the Memory overload, written into a plain array.
     */
    public void toBinaryByteArray(byte target[], int start, int len) {

        byte[] bnum = bigDecValue.toByteArray();

        switch (bigDecValue.signum()) {

            case -1:
                while (len > bnum.length) {
                    target[start++] = (byte) 0xff;
                    len--;
                }
                break;
            case 0:
            case 1:
                while (len > bnum.length) {
                    target[start++] = 0;
                    len--;
                }
                break;
            default:
                break;
        }
        for(int i=bnum.length-len;i < bnum.length;i++) {
            target[start++] = bnum[i];
        }
    }


    public void setSizeDigit(int intPart,int decPart) {
        // Narrows to intPart+decPart total digits, decPart of them after the point.
        bigDecValue.narrowMe(intPart+decPart,decPart);
    }
    public void setSizeByteUnsigned(int nBytes) {
        // Masks the value with the per-size entry from factBytesBigInt.
        bigDecValue.andMe(factBytesBigInt[nBytes][0]);
    }
    public void setSizeByteSigned(int nBytes) {
        // The low nBytes bytes of the two's complement, read back as a signed number.
        byte[] low = new byte[nBytes];
        toBinaryByteArray(low, 0, nBytes);
        // The sign bit of the kept bytes decides the new sign, so a value that does not fit can
        // wrap; the scale is kept.
        bigDecValue = new BigCobolDec(low, true, bigDecValue.scale());
    }
    public void setScale(int scale, boolean rounding, boolean lenInBytes) {
        // Rounding picks mode 1 and truncation mode 0.
        bigDecValue = bigDecValue.setScale(scale,
                                           rounding ? 1 : 0);

    }
    final public void roundUpIfNeeded(int scaleDiff) {
        bigDecValue.roundUpIfNeeded(scaleDiff);
    }
    public int scale() {
        return bigDecValue.scale();
    }
    public int precision() {
        return bigDecValue.precision();
    }
    public int signum() {
        return bigDecValue.signum();
    }

    public void negateMe() {
        bigDecValue = bigDecValue.negate();
    }

    public CobolNum negate() {
        // Returns a new CobolVP31 around the negated value instead of assigning it to this
        // number's field as negateMe does.
        return new CobolVP31(bigDecValue.negate());
    }

    public void shift(int tenExp) {
        bigDecValue.shift(tenExp);
    }
    public String toString() {
        return bigDecValue.toString();
    }

    public int shortValue() {
        return bigDecValue.shortValue();
    }

    public int intValue() {
        return bigDecValue.intValue();
    }

    public long longValue() {
        return bigDecValue.longValue();
    }

    public int shortValue(boolean rounding) {
        // Rounds to scale 0 with mode 1 before converting, but only when there is a fractional
        // scale to remove.
        if ( rounding && bigDecValue.scale() > 0 )
            return bigDecValue.setScale(0,1).shortValue();
        else
            return bigDecValue.shortValue();
    }

    public int intValue(boolean rounding) {
        if ( rounding && bigDecValue.scale() > 0 )
            return bigDecValue.setScale(0,1).intValue();
        else
            return bigDecValue.intValue();
    }

    public long longValue(boolean rounding) {
        if ( rounding && bigDecValue.scale() > 0 )
            return bigDecValue.setScale(0,1).longValue();
        else
            return bigDecValue.longValue();
    }

    public CobolNum integerFunc() {
        // A negative number with a fractional part is lowered by 1 from its scale-0 value; when
        // setScale(0) truncates, -2.5 gives -2 and then -3.
        BigCobolDec bval = bigDecValue.setScale(0);
        if ( bigDecValue.isNegative() && bigDecValue.hasFractionalPart() )
            bval.addToMe(BigCobolDec.valueOf(-1L));
        return new CobolVP31(bval);
    }

    public CobolNum integerPart() {
        // Keeps only the scale-0 value, without the downward adjustment of integerFunc.
        return new CobolVP31(bigDecValue.setScale(0));
    }

}
