/*
 * Holds a numeric value as a BigCobolDec and implements the CobolNum arithmetic, conversion and
 * size checks for the type code 1 it passes to the superclass. Binary operations switch on the
 * other operand's type: codes 0 and 1 go through the inherited addBd, multiplyBd, divideBd and
 * compareBd helpers, codes 2 and 3 fall back to double or float arithmetic, and any other code
 * yields null (0 for compareTo). The ...Me methods change the held value in place, while add,
 * subtract, multiply, divide and negate return values built by the helpers or new objects.
 * Division by a zero integer is routed through divideIntoMeByZero.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.math.BigCobolInt;
import com.veltera.rts.DivideByZeroException;
import com.veltera.rts.Factory;
import com.veltera.rts.Memory;

import java.math.BigDecimal;
import java.math.BigInteger;

public class CobolVP31 extends CobolNum {

  /**
   * This is the only state. The constructor and bigCobDecValue store and return the reference
   * itself, and shift, narrowMe, andMe and roundUpIfNeeded discard any return value, so changes
   * made through those calls are seen by every holder of that reference.
   */
  private BigCobolDec bigDecValue;

  CobolVP31(BigCobolDec val) {
    super((byte) 1);
    bigDecValue = val;
  }
  /**
   * Rebuilds the value from the BigDecimal's unscaled two's-complement bytes and its scale;
   * bigDecimalValue does the reverse through the BigInteger constructor.
   */
  CobolVP31(BigDecimal val) {
    super((byte) 1);
    bigDecValue = new BigCobolDec(val.unscaledValue().toByteArray(),
                                  true, val.scale());
  }
  public float floatValue(){
    return bigDecValue.floatValue();
  }

  public double doubleValue(){
    return bigDecValue.doubleValue();
  }

  public BigDecimal bigDecimalValue(){
    return new BigDecimal( new BigInteger(bigDecValue.toByteArray()),
                           bigDecValue.scale());
  }
  public BigCobolDec bigCobDecValue() {
    return bigDecValue;
  }

  public CobolNum set(long nLong, int nScale, boolean rounding) {
    bigDecValue = new BigCobolDec(nLong, nScale);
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
  /**
   * With rounding, the incoming value is brought to this number's current scale using mode 1, the
   * mode that setScale(int,boolean,boolean) picks when rounding is requested. Without rounding,
   * the value goes through set(BigCobolDec) and keeps its own scale.
   */
  public CobolNum set(CobolNum val, boolean rounded, boolean lenInBytes){
    if (rounded)
      bigDecValue = val.bigCobDecValue().setScale(bigDecValue.scale(), 1);
    else return set(val.bigCobDecValue());
    return this;
  }
  /**
   * A type 0 operand is read through its unscaled long and its scale, and a type 1 operand through
   * its BigCobolDec. A double or float operand produces a new CobolDouble.
   */
  public CobolNum add(CobolNum val){
    switch (val.type) {
      case 0:
        return addBd(this.bigDecValue, new BigCobolDec(val.lnUnscValue,
                                                       val.scale()));
      case 1:
        return addBd(this.bigDecValue, val.bigCobDecValue());
      case 2:
      case 3:
        return new CobolDouble(this.bigDecValue.doubleValue() + val.doubleValue());
      default:
        return null;
    }
  }
  public void addToMe(short i){
    bigDecValue = bigDecValue.add( BigCobolDec.valueOf(i));
  }
  public void subFromMe(short i){
    bigDecValue = bigDecValue.subtract( BigCobolDec.valueOf(i));
  }
  public void multiplyByMe(short i){
    bigDecValue = bigDecValue.multiply( BigCobolDec.valueOf(i));
  }
  /**
   * A zero divisor never reaches divide, because divideIntoMeByZero decides the outcome instead.
   */
  public void divideIntoMe(boolean checkdivbyzero, short i){
    if (i == 0)
      divideIntoMeByZero(checkdivbyzero);
    else bigDecValue = bigDecValue.divide( BigCobolDec.valueOf(i), 0);
  }
  public void divideIntoMeByZero(boolean checkdivbyzero)
    throws DivideByZeroException{
    // When checking is off, the switch takes the default branch. For CHECKDIV_PROPERTY, 0 or an
    // unlisted value stores OVERFLOW_BD, 1 throws, 2 stores zero, and 3 leaves the dividend
    // unchanged. The values -1, -2 and -3 log a message and then act like 0, 2 and 3.
    switch (checkdivbyzero? CHECKDIV_PROPERTY : 0){
      default: //case 0
        bigDecValue = OVERFLOW_BD;
        break;
      case 1:
        throw new DivideByZeroException();
      case 2:
        bigDecValue = new BigCobolDec(); //value set to 0
        break;
      case 3:
        break;
      case -1:
        Factory.log("CHECK DIVIDE: detected divide by 0 assumend undefined result");
        bigDecValue = OVERFLOW_BD; //overflow
        break;
      case -2:
        Factory.log("CHECK DIVIDE: detected divide by 0 assumed result is 0");
        bigDecValue = new BigCobolDec(); //value set to 0
        break;
      case -3:
        Factory.log("CHECK DIVIDE: detected divide by 0 assumed divide by 1");
        //dividend value unchanged
        break;
      }
  }
  public void addToMe(int i){
    bigDecValue = bigDecValue.add( BigCobolDec.valueOf(i));
  }
  public void subFromMe(int i){
    bigDecValue = bigDecValue.subtract( BigCobolDec.valueOf(i));
  }
  public void multiplyByMe(int i){
    bigDecValue = bigDecValue.multiply( BigCobolDec.valueOf(i));
  }
  public void divideIntoMe(boolean checkdivbyzero, int i){
    if (i == 0)
      divideIntoMeByZero(checkdivbyzero);
    else bigDecValue = bigDecValue.divide( BigCobolDec.valueOf(i), 0);
  }
  public void addToMe(long i){
    bigDecValue = bigDecValue.add( BigCobolDec.valueOf(i));
  }
  public void subFromMe(long i){
    bigDecValue = bigDecValue.subtract( BigCobolDec.valueOf(i));
  }
  public void multiplyByMe(long i){
    bigDecValue = bigDecValue.multiply( BigCobolDec.valueOf(i));
  }
  public void divideIntoMe(boolean checkdivbyzero, long i){
    if (i == 0)
      divideIntoMeByZero(checkdivbyzero);
    else bigDecValue = bigDecValue.divide( BigCobolDec.valueOf(i), 0);
  }
  public CobolNum add1(){
    return addBd(this.bigDecValue, BigCobolDec.valueOf(1L));
  }
  /**
   * Subtraction is addition of the negated operand. A type 0 operand is cast to CobolVP18 and its
   * unscaled long is negated, while a type 1 operand uses negate() on its BigCobolDec.
   */
  public CobolNum subtract(CobolNum val){
    switch (val.type) {
      case 0:
        return addBd(this.bigDecValue,
                     new BigCobolDec(-((CobolVP18)val).lnUnscValue,
                                    ((CobolVP18)val).scale()));
      case 1:
        return addBd(this.bigDecValue, val.bigCobDecValue().negate());
      case 2:
      case 3:
        return new CobolDouble(this.bigDecValue.doubleValue() - val.doubleValue());

      default:
        return null;
    }
  }
  public CobolNum subtract1(){
    return addBd(this.bigDecValue, BigCobolDec.valueOf(-1L));
  }
  public CobolNum multiply(CobolNum val){
    switch (val.type) {
      case 0:
      case 1:
        return multiplyBd(this.bigDecValue, val.bigCobDecValue());
      case 3:
      case 2:
        return new CobolDouble(this.bigDecValue.doubleValue() * val.doubleValue());
      default:
        return null;
    }
  }

  /**
   * Unlike multiply, this skips the type switch and always takes the decimal path through the
   * operand's bigCobDecValue.
   */
  public CobolNum multiply36(CobolNum val){
    return multiplyBd(bigCobDecValue(), val.bigCobDecValue());
  }

  /**
   * divides by 'val'
   */
  public CobolNum divide(boolean checkdivbyzero, CobolNum val, int scale, boolean rounding){
    // Only types 0 and 1 pass checkdivbyzero, scale and rounding on to divideBd. Types 2 and 3
    // divide as doubles and ignore all three.
    switch(val.type){
      case 0:
      case 1:
        return divideBd(checkdivbyzero, this.bigDecValue, val.bigCobDecValue(),
                        scale, rounding);
      case 3:
      case 2:
        return new CobolDouble((double)(this.bigDecValue.doubleValue() / val.doubleValue()));
      default:
        return null;
    }
  }


  public void toCobolByteArray(byte[] result, int len, byte[] encoded_digits) {
    bigDecValue.toCobolByteArray(result, len, encoded_digits);
  }

  public int toByteArray(byte[] result){
    return bigDecValue.toByteArray(result, PicDisplay.encoded_digits);
  }

  /**
   * The integer digit count is precision minus scale. For example, 12345.67 has precision 7 and
   * scale 2, so it overflows a type 0 or 1 destination that has fewer than 5 integer positions.
   * Type 2 and 3 destinations never report overflow here.
   */
  public boolean isOverflow(CobolNum dest, int destIntPart){
    switch (dest.type) {
      case 0:
      case 1:
        return (bigDecValue.precision()-bigDecValue.scale() > destIntPart);
      case 2:
      case 3:
        return false;
    }
    return false;
  }
  public boolean isOverflowByte(CobolNum dest, int nBytes, boolean signed){
    switch (dest.type) {
      case 0:
      case 1:
        // Column 1 of factBytesBigInt is used for signed fields and always for 8-byte fields;
        // column 0 is used otherwise. The side with the smaller scale keeps its scale while the
        // other is shifted on a fresh copy, so neither the shared table entry nor this value
        // changes. For example, this scale 3 against destination scale 1 shifts the value copy by
        // -2.
        BigCobolInt myFact = factBytesBigInt[nBytes][signed ? 1 : nBytes == 8 ? 1 : 0];
        BigCobolInt myBDV = bigDecValue;
        int scaleDiff = scale()-dest.scale();
        if(scaleDiff > 0) {
          myBDV = new BigCobolInt(myBDV);
          myBDV.shift(-scaleDiff);
        } else if (scaleDiff < 0) {
          myFact = new BigCobolInt(myFact);
          myFact.shift(scaleDiff);
        }

        return (myBDV.absCompareTo(myFact) > 0);
      case 2:
      case 3:
        return false;
    }
    return false;
  }
  public int compareTo(CobolNum val){
    switch (val.type) {
      case 0:
      case 1:
        return compareBd(this.bigDecValue, val.bigCobDecValue());
      case 2:
        // Type 2 operands are compared through a double difference and type 3 operands through a
        // float difference; only the sign of the difference is returned.
        double dDiff = doubleValue() - val.doubleValue();
        if (dDiff < 0) return -1;
        if (dDiff > 0) return 1;
        return 0;
      case 3:
        float fDiff = floatValue() - val.floatValue();
        if (fDiff < 0) return -1;
        if (fDiff > 0) return 1;
        return 0;
      default:
        return 0;
    }
  }
  public int compareTo(long val, int scale){
    return compareBd(this.bigDecValue, new BigCobolDec(val, scale));
  }
  /**
   * The first read, at scale 0, is the value returned when the number has more than 18 digits and
   * overflow[0] is set. Otherwise the digits are read at the value's own scale, and a negative
   * scale multiplies them by fact[-sc]; for example, unscaled 5 at scale -2 gives 5 * fact[2].
   */
  public long getUnscaledLong(boolean[] overflow){
    long longVal = bigDecValue.setScale(0).unscaled18Digits(0);
    overflow[0] = bigDecValue.precision() > 18;
    if (!overflow[0]) {
      int sc = bigDecValue.scale() ;
      longVal = bigDecValue.unscaled18Digits(sc);
      if(sc < 0) {
        longVal *= fact[-sc];
      }
    }
    return longVal;
  }

  /**
   * Shared sink for the flag of the one-argument overload; its contents are never read in this
   * class.
   */
  private static boolean[] dummy = new boolean[1];
  public long getUnscaledLong(){
    return getUnscaledLong(dummy);
  }
  /**
   * Writes the low len bytes of the same byte form that bigDecimalValue hands to BigInteger, which
   * reads it as big-endian two's complement. Extra leading positions are filled with the sign:
   * 0xff for negatives, 0 otherwise. For example, if -2 is the single byte 0xFE, len 4 gives FF FF
   * FF FE. When len is shorter than the byte form, the loop start skips the high-order bytes.
   */
  public void toBinaryByteArray(Memory result, int start, int len) {

    byte[] bnum = bigDecValue.toByteArray();
    switch (bigDecValue.signum()) {
      case -1:
        while (len > bnum.length) {
          result.put(start++, (byte)0xff);
          len--;
        }
        break;
      case 0:
      case 1:
        while (len > bnum.length) {
          result.put(start++, (byte)0);
          len--;
        }
        break;
    }
    for (int i=bnum.length-len; i<bnum.length; i++) {
      result.put(start++, bnum[i]);
    }
  }
  /**
   * Same sign padding and high-byte skipping as the Memory overload, but writes into a plain
   * array.
   */
  public void toBinaryByteArray(byte[] result, int start, int len) {
    byte[] bnum = bigDecValue.toByteArray();
    switch (bigDecValue.signum()){
      case -1:
        while (len > bnum.length) {
          result[start++] = (byte)0xff;
          len--;
        }
        break;
      case 0:
      case 1:
        while (len > bnum.length) {
          result[start++] = (byte)0;
          len--;
        }
        break;
    }
    for (int i=bnum.length-len; i<bnum.length; i++) {
      result[start++] = bnum[i];
    }
  }

  public void setSizeDigit(int intPart, int decPart){
    bigDecValue.narrowMe(intPart+decPart, decPart);
  }
  /**
   * ANDs with column 0 of factBytesBigInt for unsigned sizes and column 1 for signed sizes;
   * isOverflowByte uses the same columns.
   */
  public void setSizeByteUnsigned(int nBytes){
    bigDecValue.andMe(factBytesBigInt[nBytes][0]);
  }
  public void setSizeByteSigned(int nBytes){
    bigDecValue.andMe(factBytesBigInt[nBytes][1]);
  }
  public void setScale(int scale, boolean rounding, boolean lenInBytes) {
    bigDecValue = bigDecValue.setScale(scale, rounding? 1 : 0);
  }
  public final void roundUpIfNeeded(int scaleDiff){
    bigDecValue.roundUpIfNeeded(scaleDiff);
  }
  public int scale(){
    return bigDecValue.scale();
  }

  public int precision(){
    return bigDecValue.precision();
  }

  public int signum(){
    return bigDecValue.signum();
  }
  public void negateMe() {
    bigDecValue = bigDecValue.negate();
  }
  public CobolNum negate(){
    return new CobolVP31(bigDecValue.negate());
  }
  public void shift(int tenExp) {
    bigDecValue.shift(tenExp);
  }
  public String toString(){
    return bigDecValue.toString();
  }

  public int shortValue(){
    return bigDecValue.shortValue();
  }
  public int intValue(){
    return bigDecValue.intValue();
  }
  public long longValue(){
    return bigDecValue.longValue();
  }

  /**
   * Rounding only applies when the scale is positive, because a scale of 0 or below has no
   * fractional digits.
   */
  public int shortValue(boolean rounding){
    if (rounding && bigDecValue.scale() > 0)
      return bigDecValue.setScale(0, 1).shortValue();
    return bigDecValue.shortValue();
  }
  public int intValue(boolean rounding){
    if (rounding && bigDecValue.scale() > 0)
      return bigDecValue.setScale(0, 1).intValue();
    return bigDecValue.intValue();
  }
  public long longValue(boolean rounding){
    if (rounding && bigDecValue.scale() > 0)
      return bigDecValue.setScale(0, 1).longValue();
    return bigDecValue.longValue();
  }
  /**
   * Both this and integerPart start from setScale(0), and only this one subtracts one afterwards,
   * so the two results differ only for negative values that have a fraction.
   */
  public CobolNum integerFunc(){
    BigCobolDec bval = bigDecValue.setScale(0);
    if (bigDecValue.isNegative() &&  bigDecValue.hasFractionalPart()) //negative with a fractional part: round toward minus infinity
      bval.addToMe(BigCobolDec.valueOf(-1L));
    return new CobolVP31(bval);
  }
  public CobolNum integerPart(){
    return new CobolVP31(bigDecValue.setScale(0));
  }
}
