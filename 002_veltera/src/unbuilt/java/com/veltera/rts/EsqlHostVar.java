/*
 * Moves values between one COBOL host variable and a JDBC parameter or result column. The
 * constructors and setHostVar choose fSqlType from the variable's class and decode the IN/OUT mode
 * string. fromVar binds the value into a PreparedStatement, and regOutVar registers it as an OUT
 * parameter of a CallableStatement. toVar reads a ResultSet column or a CallableStatement output
 * back into the variable through ResultContainer. Optional indicator and length variables carry
 * NULL, truncation and string length alongside the value, and optional date, time and timestamp
 * formats from configuration decide how temporal columns become text.
 */
package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;
import com.veltera.types.PicNativeDouble;
import com.veltera.types.PicNativeFloat;
import com.veltera.types.PicX;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EsqlHostVar {

	final Logger log = LoggerFactory.get(256);
	
    static final public int HVT_UNKNOWN=0;
    static final public int HVT_CSTRING=1; 
    static final public int HVT_SHORT=2;
    static final public int HVT_LONG=3;
    static final public int HVT_FLOAT=4;
    static final public int HVT_DOUBLE=5;
    static final public int HVT_CHARNUM=6;
    static final public int HVT_COBALPHA=7;
    static final public int HVT_PACKED=8;
    static final public int HVT_BINARY=9;
    /**
     * Trim modes for character values in _fromVar: TRIM_NONE sends the value unchanged, TRIM_ALL
     * strips every trailing blank, TRIM_LEAVE1 keeps at least one character, and any unknown value
     * acts like TRIM_LEAVE1.
     */
    static final public int TRIM_NONE=-1;
    static final public int TRIM_ALL=0;
    static final public int TRIM_LEAVE1=1;
    static final public int TRIM_ALL2=2;
    /**
     * Parameter direction decoded from the mode string: null gives NONE, "IN" and "OUT" give their
     * own modes, and any other string gives INOUT.
     */
    static final public int MODE_IO_NONE=-1;
    static final public int MODE_IO_IN=1;
    static final public int MODE_IO_OUT=2;
    static final public int MODE_IO_INOUT=3;
    /**
     * Read once at class load; each format stays null when its property is missing or its pattern
     * is invalid, and toVar then falls back to the value's toString.
     */
    static public SimpleDateFormat dateFormat;
    static public SimpleDateFormat timeFormat;
    static public SimpleDateFormat timestampFormat;

    static {
	try {
	    dateFormat = new SimpleDateFormat(Config.getProperty(".jdbc.dateformat",null));
	} catch(NullPointerException npe){
	    dateFormat = null;
	} catch (IllegalArgumentException iae){
	    dateFormat = null;
	}

	try {
	    timeFormat = new SimpleDateFormat(Config.getProperty(".jdbc.timeformat",null));
	} catch(NullPointerException npe){
	    timeFormat = null;
	} catch (IllegalArgumentException iae){
	    timeFormat = null;
	}

	try {
	    timestampFormat = new SimpleDateFormat(Config.getProperty(".jdbc.timestampformat",null));
	} catch(NullPointerException npe){
	    timestampFormat = null;
	} catch (IllegalArgumentException iae){
	    timestampFormat = null;
	}
    }

    /**
     * Gives toVar a single read interface over either a CallableStatement's outputs or a ResultSet
     * row; exactly one of the two fields is non-null, and every getter forwards to it.
     */
    static public class ResultContainer {
	    
	    private final ResultSet rs;
	    private final CallableStatement cs;
	
	    ResultContainer(CallableStatement c) {
		rs = null;
		cs = c;
	    }
	    
	    ResultContainer(ResultSet r) {
		rs = r;
		cs = null;
	    }
	    
	    /**
	     * wasNull reports on the last value read, so it only means something after a get call for
	     * the same column.
	     */
	    boolean wasNull() throws SQLException    { return cs != null ? cs.wasNull() : rs.wasNull(); }
	    Object getObject(int colIndex) throws SQLException { return cs != null ? cs.getObject(colIndex) : rs.getObject(colIndex); }
	    float getFloat(int colIndex) throws SQLException { return cs != null ? cs.getFloat(colIndex) : rs.getFloat(colIndex); }
	    double getDouble(int colIndex) throws SQLException { return cs != null ? cs.getDouble(colIndex) : rs.getDouble(colIndex); }
	    Blob getBlob(int colIndex) throws SQLException { return cs != null ? cs.getBlob(colIndex) : rs.getBlob(colIndex); }
		ResultSetMetaData getMetaData() throws SQLException { return cs != null ? cs.getMetaData() : rs.getMetaData(); }
		byte[] getBytes(int colIndex) throws SQLException { return cs != null ? cs.getBytes(colIndex) : rs.getBytes(colIndex); }
	}
    
    /**
     * hostVar is the COBOL variable being bound; col holds its position, although the methods
     * below take the position as an argument.
     */
    public CobolVar hostVar;
    public int type;
    public int col;
    /**
     * JDBC type used for NULL binds and for OUT registration, derived from the host variable's
     * class.
     */
    public short fSqlType;
    /**
     * Optional indicator: toVar sets it to -1 on NULL or to len, and a negative value makes
     * _fromVar send NULL.
     */
    public NumericVar esqlInd;
    /**
     * Set by toVar when a NULL is read and there is no indicator to record it.
     */
    public boolean resultNull=false; 
    /**
     * Optional length variable: on read it receives the source string length, and on write it caps
     * how many characters are sent.
     */
    public NumericVar esqlLen;
    /**
     * Set by _fromVar when the ObjectVar holds a cursor handle; regOutVar then registers with the
     * handle's SQL type, and toVar hands it any returned ResultSet.
     */
    public EsqlCursorHndl cursHndl;
    /**  Mode of IO <br> 
     */
    public int modeIO;
    /**
     * name is used by EsqlOraHostVar as the collection type name, and specType as the element SQL
     * type.
     */
    private String name;
    private int specType;

	public EsqlHostVar() {
	}
    
    public EsqlHostVar(CobolVar hv,int t,int c,NumericVar e,NumericVar lenVar) {
	this(hv,t,c,e,lenVar,null);
    }

    public EsqlHostVar(CobolVar hv,int t,int c,NumericVar e, NumericVar lenVar,String mio) {
	super();
	hostVar = hv;
	type = t;
	col = c;
	type = t;
	esqlInd=e;
	esqlLen=lenVar;
	
	if (mio==null){
	    modeIO = MODE_IO_NONE;
	} else if ("IN".equals(mio)){
	    modeIO = MODE_IO_IN;
	} else if ("OUT".equals(mio)){
	    modeIO = MODE_IO_OUT;
	} else 
	    modeIO = MODE_IO_INOUT;

	// PicNativeFloat, PicNativeDouble and ObjectVar are tested before NumericVar, so a class that
	// is also a NumericVar still gets REAL, DOUBLE or LONGVARBINARY; anything unmatched is bound
	// as CHAR.
	if (hv instanceof PicNativeFloat) {
	    fSqlType=java.sql.Types.REAL;
	} else if (hv instanceof PicNativeDouble) {
	    fSqlType=java.sql.Types.DOUBLE;
	} else if (hv instanceof ObjectVar) {
	    fSqlType=java.sql.Types.LONGVARBINARY;
	} else if (hv instanceof NumericVar) {
	    fSqlType=java.sql.Types.NUMERIC;
	} else {
	    fSqlType=(short)java.sql.Types.CHAR;
	}
    }

    /**
     * Sets the value of the hostvariable based on the col.
     * @param col column in the result set to be read.
     * @param rs result set where to get the data.
     * @return true if truncated
     */
    private boolean toVar(int col, EsqlHostVar.ResultContainer rs, int typeIndTrunk) throws SQLException {
	Object obj;
	String str;
	// len ends as 0 for a complete value, -1 for NULL or nothing read, or the source length when a
	// string did not fit; the indicator receives this value.
	int len=0;
	// Cleared on every read so that an earlier NULL does not persist.
	resultNull = false;
	
	// Native floats and doubles never report truncation; a SQL NULL reads as 0 here and is
	// detected only by wasNull below.
	if (hostVar instanceof PicNativeFloat) {
	    ((PicNativeFloat)hostVar).set(rs.getFloat(col));
	    len=0;
	} else if (hostVar instanceof PicNativeDouble) {
	    ((PicNativeDouble)hostVar).set(rs.getDouble(col));
	    len=0;
	} else if (hostVar instanceof ObjectVar) {
	    // BLOB columns are read in full as a byte array and other columns through getObject;
	    // without metadata nothing is read and the result counts as NULL.
	    ResultSetMetaData rsmd = rs.getMetaData();
	    
	    if (rsmd != null) {
		int colType = rsmd.getColumnType(col);
		switch (colType)
	    {
                case java.sql.Types.BLOB: 
                    Blob blob = rs.getBlob(col); 
                    if (blob != null) {
                        len=(int)blob.length();  
                        // Blob positions start at 1.
                        obj = blob.getBytes(1, len); 
                    } else {
                        obj = null;
                    }
                    break;
                default:  
                    obj = rs.getObject(col);     
                    break;
	    }
	} else { 
	    obj = null; 
	}

	    if (obj!=null) {
		// With a cursor handle, a returned ResultSet is passed to it and any other object clears
		// it; in both cases the ObjectVar itself is left unchanged.
		if (cursHndl!=null) {
		    if (obj instanceof ResultSet) {
			cursHndl.setRs((ResultSet)obj);
		    } else {
			cursHndl.setRs(null);
		    }
		} else {
		    ((ObjectVar)hostVar).setId(obj);
		}
		len=0;
	    } else {
		len=-1;
	    }
	} else if (hostVar instanceof NumericVar) {
	    // A NULL numeric column sets the variable to zero; BigDecimal values are set directly and
	    // any other type through its string form.
	    if ((obj=rs.getObject(col))!=null) {
		if (obj instanceof BigDecimal) {
		    ((NumericVar)hostVar).set((BigDecimal)obj);
		} else {
		    ((NumericVar)hostVar).set(obj.toString());
		}
		len=0;
	    } else {
		((NumericVar)hostVar).set(0);
		len=-1;
	    }
	} else if (hostVar instanceof PicX  &&  hostVar.isSqlBinary()) {
		hostVar.sqlSetBytes(rs.getBytes(col));
	} else {
	    if ( (obj = rs.getObject( col ) ) != null ) {
	    	// Time never falls back to dateFormat, even when timeFormat is null, but a Timestamp
	    	// is formatted with dateFormat when only timestampFormat is missing.
	    	if ( timeFormat != null && obj instanceof Time ) {
	    		str = timeFormat.format( obj );
	    	} else if ( timestampFormat != null && obj instanceof Timestamp ) {
	    		str = timestampFormat.format( obj );
	    	} else if ( dateFormat != null && obj instanceof Date && !(obj instanceof Time) ) {
	    		str = dateFormat.format( obj );
	    	} else if ( obj instanceof Clob   ) {
	    		// The whole CLOB is read as one string, starting at position 1.
	    		str = ((Clob) obj).getSubString(1, (int)((Clob)obj).length() );
		    } else {
	    	    str = obj.toString();
	    	}
		// The length variable gets the full source length, which can exceed the host variable's
		// size.
		if (esqlLen != null) {
		    esqlLen.set(str.length());
		}
				
		hostVar.set(str);
				
		// Mode 2 ignores trailing blanks in the truncation check: for a 3-character variable, "AB
		// " gives strLen 2 and len 0, while "ABCD" gives len 4. Mode 3 never reports truncation,
		// and any other mode compares the full length.
		if (typeIndTrunk == 2) {
		    // trailing spaces do not count as truncated data
		    int strLen = str.length();
		    for (int i = strLen; i > 0; i--) {
			if (str.charAt(i - 1) == ' ') {
			    --strLen;
			} else {
			    i = 0;
			}
		    }
		        
		    if (strLen > hostVar.getLength()) {
			len = strLen;
			} else {
			    len = 0;
			}
		} else if (typeIndTrunk == 3) {
		    	    len = 0;
		} else {
		    if (str.length() > hostVar.getLength()) {
			len = str.length();
		    } else {
				    len=0;
		    }
		}
			 
	     }  else {
	    	// A NULL character column blanks the variable and reports -1.
	    	hostVar.set("");
		     len=-1;
	    }
	}

	// With an indicator, NULL gives -1 and anything else gives len; without one, only resultNull
	// records the NULL.
	if (esqlInd!=null){
	    if (rs.wasNull())
		esqlInd.set(-1);
	    else 
		esqlInd.set(len);
	} else {
	    if (rs.wasNull())
		resultNull=true;
	}
	// True only when a character value was longer than the host variable under the mode's rule.
	return (len>0);
    }

    /**
     * ResultSet reads always use truncation mode 1.
     */
    boolean toVar(int col, ResultSet rs) throws SQLException {
	    return toVar(col,new ResultContainer(rs), 1);	
    }
    
    /**
     * IN-only parameters are not read back and report no truncation.
     */
    boolean toVar(int col,CallableStatement cs, int typeIndTrunk) throws SQLException {
    	if (modeIO != MODE_IO_IN) {
    		return toVar(col,new ResultContainer(cs), typeIndTrunk);
    	} else {
    		return false;
    	}
    }
    
    /**
     * Strips trailing characters at or below a space but never shortens the value below
     * charToLeave characters; e.g. "AB  " with 1 gives "AB" and "    " gives " ". Outside
     * TRIM_ALL2 a NUL ends the scan, so "AB\0 " gives "AB\0", and an empty value returns an empty
     * string.
     */
    public static String rtrim(final CobolVar v,final int charToLeave,final int trimType) {
    	final char[] ca = v.toString().toCharArray();
    	int i;
    	// TRIM_ALL2 also strips NUL characters, the other modes keep them
    	for (i=ca.length-1; i>=charToLeave && (trimType == TRIM_ALL2 ? ca[i]<=' ' : ca[i]<=' ' && (ca[i]!=0)); i--) {
    	}
    	return new String(ca,0,i+1);
    }

    /**
     * OUT-only parameters are not bound; SQL errors are logged and then rethrown unchanged.
     */
    void fromVar(int col,PreparedStatement ps, int trimType) throws java.sql.SQLException {
		if (modeIO != MODE_IO_OUT) {
			try {
				_fromVar( col, ps, trimType );
			} catch ( java.sql.SQLException ex ) {
				if (log != null) {log.info("EsqlHostVar: excepition setting parameter " + hostVar.getName() + ex);}
				throw ex;
			}
		}
    }
    
    private void _fromVar(int col,PreparedStatement ps, int trimType) throws java.sql.SQLException {

		// A negative indicator sends SQL NULL whatever the host value holds. Without an indicator
		// the host value is sent.
		if (esqlInd != null && esqlInd.integer() < 0) {
	    	ps.setNull(col, fSqlType);
		} else if (hostVar instanceof PicNativeFloat) {
			ps.setFloat(col,((PicNativeFloat)hostVar).tofloat());
		} else if (hostVar instanceof PicNativeDouble) {
		    ps.setDouble(col,((PicNativeDouble)hostVar).todouble());
		} else if (hostVar instanceof ObjectVar) {
		    // An ObjectVar holding a cursor handle binds nothing here; the handle is kept for
		    // regOutVar and toVar.
		    Object obj = ((ObjectVar)hostVar).getId();
		    if (obj != null) {
				if (obj instanceof EsqlCursorHndl) {
				    cursHndl = (EsqlCursorHndl)obj;
				} else if (obj instanceof byte[]) {
	                ps.setObject(col, (byte[])obj);
		    	} else {
	                ps.setObject(col, obj);
				}
			} else {
			    ps.setNull(col,fSqlType);
			}
	    } else if (hostVar instanceof NumericVar) {
	    	// Numeric variables always bind as BigDecimal and ignore trimType and esqlLen.
	    	ps.setBigDecimal(col,((NumericVar)hostVar).num().bigDecimalValue());
	    } else if (( hostVar instanceof PicX  &&  hostVar.isSqlBinary() ) ) {
	    	// Binary PIC X sends the variable's bytes straight from its memory buffer at its
	    	// offset, with no trimming.
	    	InputStream bays = new ByteArrayInputStream( hostVar.getMemory(), hostVar.getOffset(), hostVar.length() );
	    	ps.setBinaryStream( col, bays, hostVar.length() );
	    } else {
	    	// Only CHAR-typed variables with a declared mode bind through setString; with
	    	// MODE_IO_NONE, or for a non-CHAR type, the same trimming is applied but the value is
	    	// bound through setObject.
	    	if ( fSqlType == java.sql.Types.CHAR && modeIO != MODE_IO_NONE) {
	    		switch (trimType) {
	    		case TRIM_NONE:
		    		// esqlLen caps the characters sent: e.g. "ABCDE" with esqlLen 3 sends "ABC",
		    		// and a larger esqlLen sends the whole value.
		    		if ( esqlLen != null && esqlLen.toint() < hostVar.toString().length() ) {
		    			ps.setString(col, hostVar.toString().substring( 0, esqlLen.toint() ) );
		    		} else {
		    			ps.setString(col,hostVar.toString());
		    		}
		    		break;
	    		case TRIM_ALL:
	    		case TRIM_ALL2:		
		    		// Full trim: "AB   " becomes "AB", and an all-blank value becomes an empty
		    		// string.
		    		if ( esqlLen != null && esqlLen.toint() < rtrim(hostVar,0,trimType).length() ) {
		    			ps.setString(col, rtrim(hostVar,0,trimType).substring( 0, esqlLen.toint() ) );
		    		} else {
		    			ps.setString(col,rtrim(hostVar,0,trimType));
		    		}
		    		break;
    			default:	
		    		// TRIM_LEAVE1 and unknown modes keep at least one character, so an all-blank
		    		// value is sent as a single space rather than an empty string.
		    		if ( esqlLen != null && esqlLen.toint() < rtrim(hostVar,1,trimType).length() ) {
		    			ps.setString(col, rtrim(hostVar,1,trimType).substring( 0, esqlLen.toint() ) );
		    		} else {
		    			ps.setString(col,rtrim(hostVar,1,trimType));
		    		}
	    		}
	    		
	    	} else {
	    		switch (trimType) {
	    		case TRIM_NONE:
		    		if ( esqlLen != null && esqlLen.toint() < hostVar.toString().length() ) {
		    			ps.setObject(col, hostVar.toString().substring( 0, esqlLen.toint() ) );
		    		} else {
		    			ps.setObject(col,hostVar.toString());
		    		}
		    		break;
	    		case TRIM_ALL:
	    		case TRIM_ALL2:		
		    		if ( esqlLen != null && esqlLen.toint() < rtrim(hostVar,0,trimType).length() ) {
		    			ps.setObject(col, rtrim(hostVar,0,trimType).substring( 0, esqlLen.toint() ) );
		    		} else {
		    			ps.setObject(col,rtrim(hostVar,0,trimType));
		    		}
		    		break;
				default:	
		    		if ( esqlLen != null && esqlLen.toint() < rtrim(hostVar,1,trimType).length() ) {
		    			ps.setObject(col, rtrim(hostVar,1,trimType).substring( 0, esqlLen.toint() ) );
		    		} else {
		    			ps.setObject(col,rtrim(hostVar,1,trimType));
		    		}
	    		}
	    	
	    	}
		}
    }

    CobolVar getVar() {
    	return hostVar;
    }
    
    int getCol() {
    	return col;
    }

    /**
     * A cursor handle supplies its own SQL type for registration in place of fSqlType.
     */
    void regOutVar(int col,CallableStatement ps) {
	if (cursHndl==null)
	    regOutVar(col,ps,fSqlType);
	else 
	    regOutVar(col,ps,cursHndl.getCurSqlType());
    }
    
    void regOutVar(int col,CallableStatement ps, int type) {
		if (modeIO != MODE_IO_IN) {
			try {
			    ps.registerOutParameter(col, type);
		   	} catch( SQLException ex ){
			    // A failed registration demotes the variable to IN, so toVar later skips reading
			    // it back.
			    modeIO = MODE_IO_IN;
			}
		}
    }
    
    boolean isResultNull(){
	return resultNull;
    }

    /**
     * Rebinds this instance to another host variable, decoding the mode and type the same way as
     * the constructor; name, specType, cursHndl and resultNull keep their old values.
     */
    public void setHostVar(CobolVar hv,int t,int c,NumericVar e,NumericVar lenVar,String mio) {
		hostVar = hv;
		type = t;
		col = c;
		type = t;
		esqlInd=e;
		esqlLen=lenVar;
		if (mio==null){
	    	modeIO = MODE_IO_NONE;
		} else if ("IN".equals(mio)){
		    modeIO = MODE_IO_IN;
		} else if ("OUT".equals(mio)){
		    modeIO = MODE_IO_OUT;
		} else 
		    modeIO = MODE_IO_INOUT;
	
		if (hv instanceof PicNativeFloat) {
			fSqlType=java.sql.Types.REAL;
			} else if (hv instanceof PicNativeDouble) {
			    fSqlType=java.sql.Types.DOUBLE;
			} else if (hv instanceof ObjectVar) {
			    fSqlType=java.sql.Types.LONGVARBINARY;
			} else if (hv instanceof NumericVar) {
			    fSqlType=java.sql.Types.NUMERIC;
			} else {
			    fSqlType=(short)java.sql.Types.CHAR;
			}
    }
    public short getFSqlType() {
    	return fSqlType;
    }
    
    public void setName( String nam ) {
    	this.name = nam;
    }
    public String getName() {
    	return name;
    }
    public void setSpecType( int typ ) {
    	specType = typ;
    }
	public int getSpecType() {
		return specType;
	}

}
