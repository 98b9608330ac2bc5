/*
 * Stores a decimal number as one byte per digit in a shared byte array, from curOffset up to end,
 * with no sign, a separate plus/minus byte, or a sign folded into the first or last digit byte
 * through the encoded_sign table picked at construction. Writes go through updateMemory and reads
 * through updateCache. Both use a long path for up to 18 digits and a BigCobolDec path for wider
 * fields. isNumeric, myIsNegative and getInternalSignDigit decode the sign byte, so validation and
 * reading agree on where the sign sits.
 */
package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.Factory;
import com.veltera.rts.SignEncOpt;

public class PicDisplay extends NumericVar implements EncBytes, SignEncOpt
{
  private static final long serialVersionUID = 123L;
  
  private boolean signSeparated = false;
	
	private boolean signLeading = false;
	/**
	 * Rows are indexed by digit value; column 0 holds the positive code and column 1 the negative
	 * one. The field is final, so init must supply the table from inside each constructor.
	 */
	private final byte encoded_sign[][];

  /**
   * Records the sign layout and returns the sign table for opt; any opt outside 1 to 4 falls back
   * to dca_encoded_sign.
   */
  private byte [][] init(int opt, boolean sSeparated, boolean sLeading)
  {
    signSeparated = sSeparated;
    signLeading   = sLeading;
    
    switch(opt)
    {
      case 1:
        return dci_encoded_sign;
      case 2:
        return dcm_encoded_sign;
      case 3:
        return dcb_encoded_sign;
      case 4:
        return dcr_encoded_sign;
      default:
        return dca_encoded_sign;
    }
    
  }
	
  public PicDisplay(byte [] mem, int offs,
                         int intLen, int decLen, boolean signed,
                         int[] dimSize,
                         int[] dim,
                         String name,
                         int opt,
                         boolean sSeparated,
                         boolean sLeading,
                         boolean pComma)
  {
    // A separate sign adds one byte to the storage length, but only when the signed flag is set;
    // otherwise the length is just intLen + decLen.
    super(mem, offs, intLen, decLen, signed, intLen + decLen + (sSeparated&&signed?1:0), dimSize, dim, name, pComma);
    encoded_sign = init(opt, sSeparated, sLeading);
  }

  /**
   * Uses the same storage length as the array-based constructor, but places the field at offs
   * within the parent variable par.
   */
  public PicDisplay(CobolVar par, int offs,
                         int intLen, int decLen, boolean signed,
                         int[] dimSize,
                         int[] dim,
                         String name,
                         int opt,
                         boolean sSeparated,
                         boolean sLeading,
                         boolean pComma)
  {
    super(par, offs, intLen, decLen, signed, intLen + decLen + (sSeparated&&signed?1:0), dimSize, dim, name, pComma);
    encoded_sign = init(opt, sSeparated, sLeading);
  }
  
  private void putBDToMem(byte[] mem, BigCobolDec _bcd)
  {
    // shift is called without using a result, so it works on val itself; the copy keeps the
    // caller's number intact.
    BigCobolDec val = new BigCobolDec(_bcd);
    int i = end-1;
    
    int loffs = curOffset;
    // Unsigned fields drop the sign, so a negative value is stored as its magnitude.
    boolean minus = val.isNegative() ? signed ? true : false : false;
    byte digit = encoded_digits[val.getDecDigit(0)];
    val.shift(-1);
    if(signed)
    {
      if(signSeparated)
      {
        // A leading separate sign moves the digit area one byte right, leaving curOffset free for
        // the sign written at the end.
        if(signLeading)
          loffs++;
        else
          mem[i--] = minus?C_MINUS:C_PLUS;
        mem[i--] = digit;
      }
      else
        if(signLeading)
          mem[i--] = digit;
        else
        	mem[i--] = encodeSign(minus, digit);
    }
    else
      mem[i--] = digit;

    // Fills the remaining digit bytes from right to left, so high digits that do not fit the field
    // are silently dropped.
    while (i >= loffs)
    {
      digit = encoded_digits[val.getDecDigit(0)];
      val.shift(-1);
      mem[i--] = digit;
    }
   
    if(signed)
    {
      if(signSeparated)
      {
        if(signLeading)
          mem[curOffset] = minus?C_MINUS:C_PLUS;
      }
      else
      {
        if(signLeading)
        {
        	// digit still holds the byte just written at curOffset, so the leading digit is
        	// rewritten with the sign folded in.
        	mem[curOffset] = encodeSign(minus, digit);
        }
      }
    }
  }

  /**
   * Follows the layouts of putBDToMem, but takes digits from a long with % 10 and / 10 and pads
   * unused bytes with encoded_digits[0]. Example: -45 in a 4-byte trailing separate field gives 0,
   * 4, 5 and then C_MINUS.
   */
  private void putLongToMem(byte[] mem, long val)
  {
    int loffs = curOffset;
    int i;
    if(signed)
    {
      if(signSeparated)
      {
        if(signLeading)
        {
          i = end-1;
          if(val<0)
          {
            val = -val;
            mem[loffs++] = C_MINUS;
          }
          else
            mem[loffs++] = C_PLUS;

          while(val != 0 && i >= loffs)
          {
            mem[i--] = encoded_digits[(int)(val % 10)];
            val/=10;
          }
          while(i>=loffs)
            mem[i--] = encoded_digits[0];
        }
        else
        {      
          i = end-1;
          if(val<0)
          {
            val = -val;
            mem[i--] = C_MINUS;
          }
          else
            mem[i--] = C_PLUS;

          while(val != 0 && i >= loffs)
          {
            mem[i--] = encoded_digits[(int)(val % 10)];
            val/=10;
          }
          while(i>=loffs)
            mem[i--] = encoded_digits[0];
        }
      }
      else
      {
        if(signLeading)
        {
          i = end-1;
          int minus = 0;
          if(val<0)
          {
            val = -val;
            minus = 1;
          }
          // Stops one byte short of curOffset, so the leading digit stays in val and is written
          // with its sign at loffs.
          while(val != 0 && i > loffs)
          {
            mem[i--] = encoded_digits[(int)(val % 10)];
            val/=10;
          }
          while(i>loffs)
            mem[i--] = encoded_digits[0];
          mem[loffs] = encoded_sign[(int)(val%10)][minus];
        }
        else
        {      
          i = end-1;
          if(val<0)
          {
            val = -val;
          	// The last byte combines the units digit with the sign, so after val/=10 the loop
          	// starts at the tens digit.
          	mem[i--] = encoded_sign[(int)(val%10)][1];
          }
          else
          	mem[i--] = encoded_sign[(int)(val%10)][0];

          val/=10;
          while(val != 0 && i >= loffs)
          {
            mem[i--] = encoded_digits[(int)(val % 10)];
            val/=10;
          }
          while(i>=loffs)
            mem[i--] = encoded_digits[0];
        }
      }
    }
    else
    { /* UNSIGNED */
      i = end-1;
      // Unsigned fields keep only the magnitude of a negative value.
      if(val<0)
      {
        val = -val;
      }
      while(val != 0 && i >= loffs)
      {
        mem[i--] = encoded_digits[(int)(val % 10)];
        val/=10;
      }
      while(i>=loffs)
        mem[i--] = encoded_digits[0];
    }
  }

  /**
   * Any 18-digit number fits in a long, whose largest value has 19 digits; wider fields need
   * BigCobolDec.
   */
  void updateMemory(byte[] mem, CobolNum cn)
  {
    if (intLen + decLen <= 18)
      putLongToMem(mem, cn.getUnscaledLong());
    else
      putBDToMem(mem, cn.bigCobDecValue());
  }
  
  /**
   * Uses the same split as above, but takes the value from this field's own num().
   */
  void updateMemory(byte[] mem)
  {
  	if (intLen + decLen <= 18)
  		putLongToMem(mem, num().getUnscaledLong());
  	else
  		putBDToMem(mem, num().bigCobDecValue());
  }
  
  /**
   * Resets the cached value and the bytes to zero. For a signed field it also writes a positive
   * sign: a plus byte, or the positive code for digit 0 at the sign position.
   */
  public void defaultInitialize()
  {
    theValue.lnUnscValue = 0;
    byte [] mem = getMemory();
    Factory.myFill(mem, curOffset, end, C_0);
    
    if(signed)
    {
      if(signLeading)
      {
        if(signSeparated)
        {
          mem[curOffset] = C_PLUS;
        }
        else
        {
          mem[curOffset] = encoded_sign[0][0];
        }
      }
      else
      {
        if(signSeparated)
        {
          mem[end - 1] = C_PLUS;
        }
        else
        {
          mem[end - 1] = encoded_sign[0][0];
        }
      }
    }
  }

  /**
   * Every byte must lie in the C_0 to C_9 range. A plus or minus byte passes only for signed
   * fields.
   */
  public boolean isNumeric()
  {
    byte[] mem = getMemory();
  	for (int i = curOffset; i < end; i++)
    {
      byte c = mem[i];
      if(i == curOffset && signed && signLeading && !signSeparated)
      {
      	// An embedded sign byte is first mapped back to its digit so it can pass the range test;
      	// myIsNegative picks the table column.
      	c = (byte)(decodeSign(myIsNegative(mem), c) + C_0);
      }
      if(i == end - 1 && signed && !signLeading && !signSeparated)
      {
      	c = (byte)(decodeSign(myIsNegative(mem), c) + C_0);
      }
      if((c < C_0) || (c > C_9))
      {
        if(c == C_PLUS || c == C_MINUS)
        {
          if(!signed)
            return false;
        }
        else
          return false;
      }
    }
    return true;
  }
  
  public boolean isNegative() 
  {
  	// Checking isNumeric first means content that is not numeric is never reported as negative,
  	// whatever num() holds.
  	return isNumeric() && num().isNegative();
  }

  void updateCache(byte[] mem, CobolNum cn)
  {
    // A nonzero checkNC requests a content check before the bytes are read.
    if (checkNC != 0) 
      checkNumericContent();
    
    if (intLen + decLen <= 18)
      cn.set(getLongFromMem(mem), decLen);
    else
    {
      cn.set( getBDFromMem(mem) );
    }
  }

  /**
   * Weights the low four bits of each digit byte by CobolNum.fact[k], with k counted from the
   * rightmost digit. The sign byte is skipped and then applied to the sum.
   */
  private long getLongFromMem(byte [] mem)
  {
    long Return = 0;
    int i, k;

    if(signed)
    {
      if(signSeparated)
      {
        if(signLeading)
        {
          for (i = end-1, k = 0; i > curOffset; i--, k++)
            Return += (mem[i] & 0xf) * CobolNum.fact[k];

          if(mem[curOffset] == C_MINUS)
            Return = -Return;
        }
        else
        {
          for (i = end-2, k = 0; i >= curOffset; i--, k++)
            Return += (mem[i] & 0xf) * CobolNum.fact[k];

          if(mem[end-1] == C_MINUS)
            Return = -Return;
        }
      }
      else
      { // not separated
        if(signLeading)
        {
          for (i = end-1, k = 0; i > curOffset; i--, k++)
						Return += (mem[i]&0xf) * CobolNum.fact[k];
          // getInternalSignDigit returns -(digit+1) for negative codes. For negative 3 it gives
          // -4, i++ makes -3, and the sum is negated before adding -3 times its factor.
          if((i = getInternalSignDigit(mem[curOffset])) < 0)
          {
            i++;
            Return  = -Return;
            Return += (i                 ) * CobolNum.fact[k];
          }
          else
            Return += (i                 ) * CobolNum.fact[k];
        }
        else
        {
          // k starts at 1 because the last byte's digit is added below without a factor.
          for (i = end-2, k = 1; i >= curOffset; i--, k++)
          	Return += (mem[i]&0xf) * CobolNum.fact[k];

          if((i = getInternalSignDigit(mem[end-1])) < 0)
          {
              i++;
              Return  = -Return;
              Return += (i                 );
          }
          else
            Return += (i                 );
        }
      }
    }
    else
    { /* UNSIGNED */
      for (i = end-1, k = 0; i >= curOffset; i--, k++)
      	Return += (mem[i]&0xf) * CobolNum.fact[k];
    }
    return Return;
  }

  /**
   * Collects raw digit values, not characters, right to left into cNum, skipping a separate sign
   * byte and decoding an embedded one. getBD then builds the number from index k with the sign and
   * decLen scale.
   */
  private BigCobolDec getBDFromMem(byte [] mem)
  {
    int i = end - 1;
    boolean negative = myIsNegative(mem);
	  // The two extra slots leave spare room; k ends as the index of the first filled slot.
	  char cNum [] = new char [intLen + decLen + 2];
	  int k = cNum.length;
	  
	  if(signed)
	  {
	    if(signLeading)
	    {
	    	cNum[--k] = (char)(mem[i--] & 0xf);
	    }
	    else
	    {
	    	
	      if(signSeparated)
	      {
	        i--;
	      	cNum[--k] = (char)(mem[i--] & 0xf);
	      }
	      else
	      {
	      	cNum[--k] = (char)(decodeSign(negative, mem[end - 1]));
	      	i--;
	      }
	    }
	  }
	  else
	  {
	  	cNum[--k] = (char)(mem[i--] & 0xf);
	  }

	  // Stops above curOffset, because that byte may be a sign and is handled below.
	  for (; i > curOffset; i--)
	  {
	  	cNum[--k] = (char)(mem[i] & 0xf);
	  }

	  if(signed)
	  {
	    if(signLeading)
	    {
	      if(!signSeparated)
	      {
	      	cNum[--k] = (char)(decodeSign(negative, mem[curOffset]));
	      }
	    }
	    else
	    {
	    	cNum[--k] = (char)(mem[i] & 0xf);
	    }
	  }
	  else
	  {
	  	cNum[--k] = (char)(mem[i] & 0xf);
	  }
  	return getBD(cNum, k, negative, decLen);
  }
  
  
	/**
	 * The row comes from the digit's low four bits and the column from the sign.
	 */
	private byte encodeSign(boolean m, byte c)
	{
		int j = m?1:0;
		int i = c & 0xf;
		return encoded_sign[i][j];
	}

	/**
	 * Searches the sign column for d and returns the row, which is the digit. A byte found nowhere
	 * falls back to its low four bits.
	 */
	private byte decodeSign(boolean m, byte d)
	{
		int j = m?1:0;
		for(int i = 0; i < encoded_sign.length; i++)
		{
			if(encoded_sign[i][j] == d) return (byte)i;
		}
		return (byte)(d & 0xf);
	}
	
	private boolean myIsNegative(byte [] mem)
	{
	  if(signed) 
	  {
	    if(signSeparated)
	    {
	      if(signLeading)
	      {
	        return (mem[curOffset] == C_MINUS);
	      }
	      else
	      {
	        return (mem[end - 1] == C_MINUS);
	      }
	    }
	    else
	    {
	      if(signLeading)
	        return myIsNegative(mem[curOffset]);
	      else
	        return myIsNegative(mem[end - 1]);
	    }
	  }
	  else
	  {
	    return false;
	  }
	}
  
  private boolean myIsNegative(byte d)
  {
	  return (getInternalSignDigit(d) < 0);
  }
  
  /**
   * Returns the digit for positive codes and -(digit+1) for negative ones, so negative 0 maps to
   * -1 and stays apart from positive 0. The range tests assume the codes for digits 1 to 9 are
   * consecutive in each column; any other byte yields its low four bits.
   */
  private int getInternalSignDigit(byte d)
  {
  	int neg0 = encoded_sign[0][1];
  	int neg1 = encoded_sign[1][1];
  	int neg9 = encoded_sign[9][1];
  	int pos0 = encoded_sign[0][0];
  	int pos1 = encoded_sign[1][0];
  	int pos9 = encoded_sign[9][0];
  	if(d >= neg1 && d <= neg9) return -(d-neg1+2);
  	else if(d >= pos1 && d <= pos9) return (d-pos1+1);
  	else if(d == neg0) return -1;
  	else if(d == pos0) return 0;
  	else
  	  	  return d & 0xf;
  }

  
  public boolean isSignLeading()
  {
  	return signLeading;
  }
  
  public boolean isSignSeparated()
  {
  	return signSeparated;
  }
  
  /**
   * When the content is not numeric, the raw bytes are copied as they stand; otherwise dest gets
   * the numeric value.
   */
  public CobolVar moveTo92UD(PicNumEdit dest) 
  {
    if(!isNumeric())
    	dest.setBytes(getMemory(), getOffset(), getLen());
    else
      dest.set(this);
    
    return this;
  }
  
}
