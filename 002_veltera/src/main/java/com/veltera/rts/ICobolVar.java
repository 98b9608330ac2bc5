package com.veltera.rts;

import com.veltera.types.CobolNum;

import java.util.Enumeration;

public interface ICobolVar extends CobValue
{
    /**
     * Distinct bit flags, combined with OR. LIKE_TRIM is 0x6, both trims.
     */
    public static final int LIKE_NOT_CS  = 0x1;
    public static final int LIKE_L_TRIM  = 0x2; /* left trim*/
    public static final int LIKE_R_TRIM  = 0x4; /* right trim*/
    public static final int LIKE_TRIM    = LIKE_L_TRIM | LIKE_R_TRIM;
    
    public boolean set(byte[] buffer, int offset, int length, 
            boolean valueToLeadingSign);
    
    public boolean set(java.lang.String value_);
    
    public boolean set(java.lang.String value_, boolean dontMoveIfLiteral_);
    
    public boolean set(byte[] buffer);
    
    public boolean set(boolean value_);
    
    public boolean set(byte value_);
    
    public boolean set(char value_);
    
    public boolean set(short value_);
    
    public boolean set(int value_);
    
    public boolean set(long value_);
    
    public boolean set(float value_);
    
    public boolean set(double value_);
    
    public boolean set(CobolNum value_);
    
    /**
     * Unlike set(byte[]), this setter is named for the variable's maximum length rather than its
     * current one.
     */
    public boolean setUsingMaxLen(byte[] value);
    
    /**
     * Sets the value.
     *
     */
    public void setValue(ICobolVar buffer);
      
    /**
     * Sets the cobol var 'space'.
     *
     */
    public void setSpace();
        
    /**
     * Compares this variable's value with src.
     */
    public int compare(ICobolVar src);
    
    public Enumeration getRedefines();
    
    public Enumeration getChildren();

    public boolean toboolean();
    
    public byte tobyte();
    
    public char tochar();
    
    public short toshort();
    
    public int toint();
    
    public long tolong();
    
    public float tofloat();
    
    public double todouble();
       
    /**
     * Returns the length of the current variable excluding the exponent and sign.
     * For edit variables this length is a byte one.
     *
     * @return the length of this variable
     */
    public int getLength();
    
    public int length();

    public int getMemoryLength();
        
    /**
     * Returns the maximum length of the current variable excluding the exponent and sign.
     * For edit variables this length is a byte one.
     *
     * @return the maximum length of this variable
     */
    public int getMaxLength();
     
    public boolean isFinal();
   
    /**
     * Callers here read toString() and trim it themselves, because values can carry trailing
     * padding.
     */
    public String basicToString();
    
    public int[] getDimensions();
           
    public int getLastDimension();
    
    public int getType();
       
    public int getOffset();
    
    /**
     * Three forms take an index. The NoClone form is named apart from the int[] form that may
     * return a copy.
     */
    public ICobolVar intIAt(int index);

    public ICobolVar intIAt(int[] index);
    
    public ICobolVar intIAtNoClone(int[] index);
            
    public ICobolVar intICopy();          
    
    public ICobolVar intISub(int index);
    
    public ICobolVar intISub(int from, int to);
    
    public void getBytes(byte[] buffer, int offset);
    
    /**
     * HTTPClient sends these bytes unchanged as MTOM attachment contents.
     */
    public byte[] getBytes();
  
    public ICobolVar getIParent();
    
    public ICobolVar moveTo(ICobolVar target);
    
    public ICobolVar moveTo(INumericVar target);

    public ICobolVar moveTo(IPicNumEdit target);
    
    public boolean isDecimalPointComma();
    
    public boolean isInDynamicTable();    
    
    public Object getOId();
    
    public void setOId(Object tupleitem);
    
    public String getName();
    
    public void initialize(int[] index, ICobolVar[] symbolicChar, boolean final_);

    public int compareTo(CobolNum fd);
    
    //XML enable
    public IXMLAttributes getIXMLAttributes();
      
    /**
     * link, setByVal and the dynamic-element queries are declared here without documented
     * behaviour.
     */
    public ICobolVar link(ICobolVar arg); 
    public ICobolVar setByVal(boolean val);
    public boolean existsDynamicElement(int[] indexes);
	public int getDynamicCapacity(int[] indexes);	

}
