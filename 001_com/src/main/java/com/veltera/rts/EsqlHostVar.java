/*
 * Moves values between one COBOL host variable and a JDBC parameter or column. toVar reads a
 * ResultSet column or a CallableStatement output parameter into the host variable and sets its
 * indicator and length variables. fromVar and updateVar write the host value as a statement
 * parameter or as a value in an updatable row. The SQL type used for NULLs and for picking a
 * binding path comes from the host variable's class, unless an explicit type is given.
 * ResultContainer lets toVar read both sources the same way, and when
 * EsqlRuntime.db2DataRowAsByteThreshold is positive it reads wide character columns as raw row
 * bytes through driver methods found by reflection.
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
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

public class EsqlHostVar {
	final Logger log = LoggerFactory.get(LoggerFactory.TR_ESQL); 

	/**
	 * Sentinel that getIntObject returns when the requested column index is past the column count;
	 * toVar compares it by identity and then returns true without touching the host variable or
	 * the indicator.
	 */
	private static final String objNoColToGet = "columnNotEnought";
	/**
	 * Codes for the type field passed to the constructors and setHostVar.
	 */
	public static final int HVT_UNKNOWN=0;
	public static final int HVT_CSTRING=1; 
	public static final int HVT_SHORT=2,
		HVT_LONG=3, 
		HVT_FLOAT=4,
		HVT_DOUBLE=5,
		HVT_CHARNUM=6,
		HVT_COBALPHA=7,
		HVT_PACKED=8,
		HVT_BINARY=9;
	/**
	 * Trim modes for character values: TRIM_NONE uses the text as is, TRIM_ALL and TRIM_ALL2 strip
	 * every trailing blank, and any other value keeps at least one character (see rtrim); toVar
	 * also treats 3 as a mode that never reports truncation.
	 */
	public static final int TRIM_NONE=-1;
	public static final int TRIM_ALL=0;
	public static final int TRIM_LEAVE1=1;
	public static final int TRIM_ALL2=2;
	/**
	 * Parameter direction parsed from the mode string. fromVar skips OUT, toVar(CallableStatement)
	 * and regOutVar skip IN, and the CLOB, BLOB and CHAR binding paths need any mode other than
	 * NONE.
	 */
	public static final int MODE_IO_NONE=-1;
	public static final int MODE_IO_IN=1;
	public static final int MODE_IO_OUT=2;
	public static final int MODE_IO_INOUT=3;
	/**
	 * Optional output formats for Time, Timestamp and Date values read into character host
	 * variables; each stays null when its property is missing or invalid, and toVar then uses
	 * toString instead.
	 */
	public static SimpleDateFormat dateFormat, timeFormat;
	public static DateTimeFormatter timestampFormat;

	/**
	 * Wraps either a CallableStatement or a ResultSet; exactly one of cs and rs is non-null, and
	 * every accessor uses cs when it is set. For a ResultSet it also keeps the driver's row
	 * descriptor and raw row bytes, which getIntObject, doDb2Bytes and intWasNull share.
	 */
	public static class ResultContainer {
		private static final Logger log = LoggerFactory.get(LoggerFactory.TR_ESQL); 

		private final ResultSet rs;
		private final CallableStatement cs;
		/**
		 * Set by the static block only when the threshold is positive; the code paths that call
		 * them are reached only under that same condition.
		 */
		private static Method getDBRowDataAsBytes;
		private static Method getDBRowDescriptor;
		private static Method exec;
		/**
		 * Empty parameter-type and argument arrays for the no-argument reflective lookups and
		 * calls.
		 */
		static Class[] nullParamClass = new Class[0];
		static Object[] nullParam = new Object[0];
		/**
		 * Per-row state kept between calls. rowInfo holds four ints per column, read at
		 * 4*(col-1)+1 as a type code and at 4*(col-1)+3 as a length. rowData is the raw row, and
		 * rowOffs holds each column's start offset in it.
		 */
		private Object[] rowObj=null;
		private byte[] rowData=null;
		private int[] rowOffs=null;
		private int[] rowInfo=null;

		static {
			// If the driver class cannot be loaded or lacks either method, the
			// VelteraRuntimeException makes initialisation of this class fail.
			if (EsqlRuntime.db2DataRowAsByteThreshold > 0) {
				try {
						Class db2Class =
							Class.forName("com.ibm.db2.jcc.DB2ResultSet");
						getDBRowDataAsBytes =
							db2Class.getMethod(
								"getDBRowDataAsBytes",
								nullParamClass);
						getDBRowDescriptor = db2Class.getMethod(
								"getDBRowDescriptor",
								nullParamClass);
				} catch (Exception e) {
						throw new VelteraRuntimeException(e);
				}
			}
		}


		ResultContainer(CallableStatement c) {
			rs = null;
			cs = c;
		}

		ResultContainer(ResultSet r) {
			rs = r;
			cs = null;
		}
		/**
		 * For a ResultSet, intWasNull may decide NULL from the raw row bytes instead of from the
		 * driver's last read.
		 */
		boolean wasNull(int col)  
			throws SQLException{
			return cs != null ? cs.wasNull() : intWasNull(col);
		}
		Object getObject(int colIndex)
			throws SQLException {
				return cs != null ? cs.getObject(colIndex) : rs.getObject(colIndex);
		}
		/**
		 * Called by toVar only when the threshold is positive; for a ResultSet it may return an
		 * empty string or the objNoColToGet sentinel instead of the column value.
		 */
		Object getDb2Object(int colIndex)
			throws SQLException {
				return cs != null ? cs.getObject(colIndex) : getIntObject(colIndex);
		}
		float getFloat(int colIndex)
			throws SQLException {
				return cs != null ? cs.getFloat(colIndex) : rs.getFloat(colIndex);
		}
		double getDouble(int colIndex)
			throws SQLException {
				return cs != null ? cs.getDouble(colIndex) : rs.getDouble(colIndex);
		}
		Blob getBlob(int colIndex)
			throws SQLException {
				return cs != null ? cs.getBlob(colIndex) : rs.getBlob(colIndex);
		}
		ResultSetMetaData getMetaData()
			throws SQLException {
				return cs != null ? cs.getMetaData() : rs.getMetaData();
		}
		byte[] getBytes(int colIndex)
			throws SQLException {
				return cs != null ? cs.getBytes(colIndex) : rs.getBytes(colIndex);
		}

		/**
		 * For a CallableStatement the bytes are those of the string value in the platform default
		 * encoding; for a ResultSet they come from doDb2Bytes.
		 */
		byte[] getDataAsBytes(int colIndex)
			throws SQLException{
			return cs != null ? cs.getString(colIndex).getBytes() : doDb2Bytes(colIndex);

		}
		/**
		 * Refreshes rowInfo, then returns an empty string for a column whose descriptor length
		 * reaches the threshold and whose type is one of the four listed codes. toVar then reads
		 * that column as raw bytes through doDb2Bytes. Example: with threshold 100, a column of
		 * type 448 and length 200 gives "". Other columns go through getObject.
		 */
		Object getIntObject(int colIndex)
			throws SQLException{
			if (rs.getMetaData().getColumnCount() < colIndex) 
					return objNoColToGet;
			// A failed invoke is only logged and leaves rowInfo as it was; if rowInfo is still
			// null, type and length fall back to 0 and the column is read normally.
			try   {
					rowInfo = (int[])getDBRowDescriptor.invoke(rs, nullParam);
			}	catch (Exception ex)   {
					if (log != null) log.info("EsqlHostVar: exception invoke db2 " + ex);
			}
			int colSqlType = rowInfo != null ? rowInfo[4*(colIndex-1) + 1] : 0;
			int len = rowInfo != null ? rowInfo[4*(colIndex-1) + 3] : 0;
			Object result = null;

			if ( len >= EsqlRuntime.db2DataRowAsByteThreshold &&
				(colSqlType == 448 || colSqlType == 452 || colSqlType == 453 || colSqlType == 449)) 
				result = "";
			else 
				result = rs.getObject(colIndex);
			return result;
		}
		/**
		 * For a wide column of the four listed types, the two bytes at the column's offset in
		 * rowData act as a null marker: both zero means not null, anything else means null. This
		 * needs rowData and rowOffs from an earlier doDb2Bytes call. Without them, and for every
		 * other column, the driver's wasNull decides.
		 */
		boolean intWasNull (int colIndex)
			throws SQLException  {
			boolean result = false;
		
			if (EsqlRuntime.db2DataRowAsByteThreshold > 0 && rowInfo != null && rowData != null && rowInfo[4*(colIndex-1) + 3] >= EsqlRuntime.db2DataRowAsByteThreshold) {
				int colSqlType = rowInfo[4*(colIndex-1) + 1];
				if ( colSqlType == 448 || colSqlType == 452 || colSqlType == 453 || colSqlType == 449) {
					if (rowData[rowOffs[colIndex-1]] == 0 && rowData[rowOffs[colIndex-1] + 1] == 0) {
						result = false;
					} else {
						result = true;
					}
				} else {
					result = rs.wasNull();
				}
			} else {
				result = rs.wasNull();
			}
			
			return result;
		}
		
		/**
		 * Fetches the raw row through the driver and copies out the column's bytes, which start
		 * after a two-byte null marker. For 448 and 449, a two-byte length follows the marker and
		 * the data begins four bytes in. For 452 and 453, the data begins two bytes in and its
		 * length is the descriptor length. If the marker is not zero, the result stays
		 * zero-filled. Other types are read through getString.
		 */
		byte[] doDb2Bytes(int colIndex)
			throws SQLException {
			int colSqlType = rowInfo != null ? rowInfo[4*(colIndex-1) + 1] : 0;
			byte[] result = null;
			if ( colSqlType == 448 || colSqlType == 452 || colSqlType == 453 || colSqlType == 449) {
				try   {
						// A failed invoke is only logged, and the arrays from the previous call
						// stay in use.
						rowObj = (Object[])getDBRowDataAsBytes.invoke(rs, nullParam);
						rowData = (byte[])rowObj[0];
						rowOffs = (int[])rowObj[1];
				}	catch (Exception ex)   {
						if (log != null) log.info("EsqlHostVar: exception invoke db2 " + ex);
				}
				byte[] num = new byte[2];		
				int len = 0;
				int offs = rowOffs[colIndex-1] + 2;
				if (colSqlType == 448 || colSqlType == 449) {
					// variable-length column: data is preceded by a two-byte length
					System.arraycopy(rowData, rowOffs[colIndex-1] + 2, num, 0, 2);
					// Big-endian 16-bit length, masked so that a high byte of 0x80 or more does
					// not sign-extend: bytes 0x01, 0x2C give 256 + 44 = 300.
					len = (num[0] << 8)  & 0xFF00 | (num[1] << 0) & 0x00FF;
					offs = offs + 2;
				} else {
					len = rowInfo[4*(colIndex-1) + 3];
				}
				 result = new byte[len];
					if (log != null) log.info("EsqlHostVar: doDb2Bytes rowData[" + EsqlHostVar.bytesToHex(rowData) + ", " + rowData.length + "]" + rowOffs[colIndex-1] + ", " + rowInfo[4*(colIndex-1) + 3] + ", " + len);

				if (rowData[rowOffs[colIndex-1]] == 0 && rowData[rowOffs[colIndex-1] + 1] == 0) {
					System.arraycopy(rowData, offs, result, 0, result.length);
				}
				if (log != null) log.info("EsqlHostVar: doDb2Bytes Return[" + EsqlHostVar.bytesToHex(result) + "]");
			} else {
				result = rs.getString(colIndex).getBytes();
			}
			return result;
		}
	}

	static {
		// A missing property passes null to the constructors, which throw NullPointerException;
		// that case and an invalid pattern both leave the format null.
		try {
			dateFormat = new SimpleDateFormat( Config.getProperty( ".jdbc.dateformat", null));
		} catch (NullPointerException e) {
			dateFormat = null;
		} catch (IllegalArgumentException e) { 
			dateFormat = null;
		}
		try {
			timeFormat = new SimpleDateFormat( Config.getProperty( ".jdbc.timeformat", null));
		} catch (NullPointerException e) {
			timeFormat = null;
		} catch (IllegalArgumentException e) { 
			timeFormat = null;
		}
		try {
			timestampFormat = DateTimeFormatter.ofPattern( Config.getProperty( ".jdbc.timestampformat", null));
		} catch (NullPointerException e) {
			timestampFormat = null;
		} catch (IllegalArgumentException e) { 
			timestampFormat = null;
		}
	}
	
	public CobolVar hostVar;
	public int type;
	/**
	 * Column or parameter index stored by the constructors; the transfer methods take their own
	 * index argument.
	 */
	public int col;
	/**
	 * SQL type used for setNull and registerOutParameter, and to choose the CLOB, BLOB or CHAR
	 * binding path.
	 */
	public short fSqlType;
 
	/**
	 * Optional indicator. toVar sets it to -1 for NULL and otherwise to len; a negative value
	 * makes fromVar and updateVar write NULL.
	 */
	public NumericVar esqlInd;
	/**
	 * Set by toVar when the value was NULL and there is no indicator variable to report it.
	 */
	public boolean resultNull=false;
	/**
	 * Optional length variable. toVar stores the read string's length in it, and the binding
	 * methods cut the text to its value when that value is shorter.
	 */
	public NumericVar esqlLen;
	/**
	 * Handle for cursor-typed ObjectVar host variables: binding stores it here, toVar hands it the
	 * returned ResultSet, and regOutVar takes its SQL type.
	 */
	public EsqlCursorHndl cursHndl;
	public int modeIO;
	private String name;
	private int specType;
	private short sqlType;
	public EsqlHostVar() {
	}
	public EsqlHostVar( CobolVar hostVar, int type,int col, NumericVar esqlInd, NumericVar esqlLen)   {
	this(hostVar,type,col,esqlInd,esqlLen,null);
	}
	public EsqlHostVar( CobolVar hostVar, int type,int col, NumericVar esqlInd, NumericVar esqlLen, String modeIO)   {
	this(hostVar,type,col,esqlInd,esqlLen,modeIO,(short)-1);
	}
	/**
	 * Parses the mode string, then derives fSqlType by testing the host class in the order float,
	 * double, object, NumericVar; the first match wins and anything else is CHAR. An sqlType of -1
	 * keeps the derived type, and any other value replaces it. Example: a PicNativeDouble with -1
	 * gets DOUBLE.
	 */
	public EsqlHostVar( CobolVar hostVar, int type,int col, NumericVar esqlInd, NumericVar esqlLen, String modeIO, short sqlType ) {
		 
		this.hostVar=hostVar;  
		this.type=type;  
		this.col=col; 
		this.type=type;
		this.esqlInd=esqlInd; 
		this.esqlLen=esqlLen;

		if (modeIO == null)  {
			this.modeIO = MODE_IO_NONE; 
		}	else if ("IN".equals(modeIO))	{
			this.modeIO = MODE_IO_IN;  
		}	else if ("OUT".equals(modeIO)) {
			this.modeIO = MODE_IO_OUT;
		}	else {
			this.modeIO = MODE_IO_INOUT;          
		}
	
		if (hostVar instanceof PicNativeFloat)  {
					fSqlType = java.sql.Types.REAL;
		}	else if (hostVar instanceof PicNativeDouble)   {
					fSqlType = java.sql.Types.DOUBLE;		  
		}	else if (hostVar instanceof ObjectVar)   {
					fSqlType = java.sql.Types.LONGVARBINARY;	   
		}	else if (hostVar instanceof NumericVar)   {
					fSqlType = java.sql.Types.NUMERIC;
		}	else {   
						fSqlType= java.sql.Types.CHAR ;
		}
		if( sqlType != -1 ) 
		{
		   fSqlType = sqlType;
		}
	}
	/**
	 * Reads col into the host variable by a path chosen from the host class: native float and
	 * double, ObjectVar, NumericVar, binary PicX, or else a character conversion. It then sets
	 * esqlInd to -1 on NULL or to len, or marks resultNull when there is no indicator. Returns
	 * true only when len > 0, which happens only when a character value is longer than the host
	 * variable.
	 */
	private boolean toVar( int col, ResultContainer rs, int typeIndTrunk) 
	throws SQLException
	{
	int i, len = 0;
	Object obj;
	byte [] varBytes = null;
	ResultSetMetaData rsmd;
	// Cleared first so that a NULL from an earlier fetch is not reported again.
	resultNull=false;
		
	if (hostVar instanceof PicNativeFloat)
		{
		  ((PicNativeFloat)hostVar).set(rs.getFloat(col));
		  len = 0;
		}
	else if (hostVar instanceof PicNativeDouble)
		{
		  ((PicNativeDouble)hostVar).set(rs.getDouble(col));
		  len = 0;
		}
	else if (hostVar instanceof ObjectVar)
		{
		  rsmd=rs.getMetaData();
		  if(rsmd != null)
		  {
		    switch (rsmd.getColumnType(col))  {
				case java.sql.Types.BLOB:
					Blob blob = rs.getBlob(col);
					if (blob != null) {
					// A BLOB is read in one piece; its length is cast to int.
					len = (int)blob.length();
					obj = blob.getBytes(1l, len);
					} else
					obj = null;
					break;
				default:
					obj = rs.getObject(col);
					break;
			}
					
		  } else
		    obj = null;
		  
		  if(obj != null)
		  {
		    // With a cursor handle attached, the object becomes the handle's result set, and any
		    // value that is not a ResultSet clears it.
		    if( cursHndl != null )
		    {
		      if( obj instanceof ResultSet )
		      cursHndl.setRs((ResultSet)obj);
		      else
		      cursHndl.setRs(null);
		    }
		    else
		      ((ObjectVar)hostVar).setId(obj);
		    len = 0;
		  }
		  else
		    len = -1;
		}
	else if (hostVar instanceof NumericVar)
		{
		  // A NULL numeric column stores zero in the host variable and gives len -1.
		  if ( (obj = rs.getObject(col)) != null )
		  {
		     if(obj instanceof BigDecimal)
		       ((NumericVar)hostVar).set((BigDecimal)obj);
		     else
		       ((NumericVar)hostVar).set(obj.toString());
		     len = 0;
		  } else {
		     ((NumericVar)hostVar).set(0);
		     len = -1;
		  }
		}
		else if( hostVar instanceof PicX && hostVar.isSqlBinary() )
		{
		  hostVar.sqlSetBytes(rs.getBytes(col));
		}
	else
		{
			
			if (EsqlRuntime.db2DataRowAsByteThreshold > 0) 
				{
			  	obj = rs.getDb2Object(col);
				// The column is past the result's column count: nothing is stored, no indicator is
				// set, and the caller sees true.
				if( obj == objNoColToGet ) 
					return true;
				} else 
			  	obj = rs.getObject(col);

				if ( obj != null ) 
			{
					String str;
					// Formats are tried in the order time, timestamp, date, each only when
					// configured; a timestamp that fails to format falls back to toString.
					if ( (timeFormat != null) && ((obj instanceof Time) ) ) {
				str = timeFormat.format(obj);
				} else if ( (timestampFormat != null) && ((obj instanceof Timestamp) ) ) {
						try {
						str = timestampFormat.format(((Timestamp)obj).toLocalDateTime());
						} catch (Exception ex) {
					if (log != null) log.info("EsqlHostVar: Exception on TimeStamp formatting, TimeStamp converted to String " + hostVar.getName() + ex);
					str = obj.toString();
				}
				} else if ( (dateFormat != null) && ((obj instanceof Date) ) ) {
				str = dateFormat.format(obj);				
				} else if ( obj instanceof Clob ) {
				str = ((Clob)obj).getSubString(1, (int)((Clob)obj).length());
				} else if ( obj instanceof Blob ) {
				str = new String(((Blob)obj).getBytes(1, (int)((Blob)obj).length()));
				} else if (EsqlRuntime.db2DataRowAsByteThreshold > 0) {
					str = new String(varBytes = rs.getDataAsBytes(col));
			if (log != null) {
				try {
					rs.getObject(col); 
					} catch (Exception ex) {
						log.info("EsqlHostVar: Exception getObject on col " + col + " " + rs.getMetaData().getTableName(col) + "." + rs.getMetaData().getColumnName(col));
				}
			}
				} else {
				str = obj.toString();
			}
			// Receives the full string length before the host variable applies any trimming or
			// truncation.
			if ( esqlLen != null ) {
				esqlLen.set( str.length() );
			}

			if (varBytes != null) {
			if (log != null) log.info("EsqlHostVar: before setBytes [" + bytesToHex(varBytes) + "]");
				hostVar.sqlSetBytes(varBytes);
			} else {
				hostVar.set(str);	
			}
			// len becomes the value's length when it does not fit the host variable, else 0.
			// TRIM_ALL2 measures without trailing spaces, mode 3 never reports truncation, and
			// other modes use the full length. Example: "AB  " into a 2-character field gives len
			// 0 under TRIM_ALL2 and 4 otherwise.
			if( typeIndTrunk == TRIM_ALL2 )
				{
				int l = str.length();
				for( i=l; i>0; i-- )
					{
					if( str.charAt(i-1) == ' ' )
						{
						l--;
						}	else  {              
						i=0;
						}
					}
				if( l> hostVar.getLength() ) 
					{ 
					len=l;
					} else {
					len=0;
					}
				} else if( typeIndTrunk == 3 ) {
				len=0;
				} else {
				if (str.length() > hostVar.getLength()) {
				len = str.length();
				}	else  {
				len=0;
				}
				}
		}	else {
		// A NULL character value clears the host variable to an empty string and gives len -1.
		hostVar.set("");
		len=-1;
		}
		}

	if (esqlInd != null) 
		{
			// Checked after the read, because the driver's wasNull refers to the last value read.
			if (rs.wasNull(col)) {
				esqlInd.set(-1);
			}	else {
				esqlInd.set(len);
			}
		}	else if (rs.wasNull(col)) {
		resultNull=true;
		}
		return len > 0;
	}

		/**
		 * Reads a result-set column with TRIM_LEAVE1 handling; returns true when the value was
		 * truncated.
		 */
		boolean toVar(int col, ResultSet rs)
			throws SQLException  {
			return toVar( col, new ResultContainer(rs), TRIM_LEAVE1);
	}

	/**
	 * Input-only parameters are not read and report false.
	 */
	boolean toVar(int col, CallableStatement cs, int typeIndTrunk)
	throws SQLException {
	if( modeIO != MODE_IO_IN ) {
			return toVar( col, new ResultContainer(cs), typeIndTrunk);
	}	else {
			return false;
	}
	}

	/**
	 * Returns v's text without trailing blanks, but never shorter than charToLeave characters.
	 * TRIM_ALL2 removes every character up to code 32, NUL included. Other modes remove characters
	 * up to a space but stop at a NUL. Example: "A  " with charToLeave 1 gives "A", and "   "
	 * gives " "; with 0, "   " gives "".
	 */
	public static String rtrim(CobolVar v, int charToLeave,int trimType) 
	{
	char[] ca = v.toString().toCharArray();
	int i;
	for( i= ca.length-1; i>=charToLeave; i--) {
		if( trimType == TRIM_ALL2 ) {
	 if( ca[i]<= 32   ) {} else break;
		}	else { 
		if ( ca[i]<= ' ' && ca[i] != 0 ) {
		}	else  {
			break;
			}
		}
	} 
	return new String(ca,0,i+1);
	}

	void fromVar(int col, PreparedStatement ps, int trimType) throws SQLException
	{
	
	// Output-only parameters are never bound. SQL errors are logged and passed on to the caller.
	if (modeIO != MODE_IO_OUT)  {

			try {
			_fromVar(col, ps, trimType);
			} catch (SQLException ex) {
			if (log != null) log.info("EsqlHostVar: exception setting parameter " + hostVar.getName() + ex);
			throw ex;
			}	
		}
	}
/**
 * Binds the host value as parameter col, and the first matching case decides. After NULL come
 * native float and double, ObjectVar, NumericVar as BigDecimal, and binary PicX as a byte stream.
 * Next come CLOB, BLOB and CHAR by fSqlType when the mode is not NONE, and otherwise setObject
 * with the text. Character paths cut the text to esqlLen when that is shorter.
 */
private void _fromVar(int col, PreparedStatement ps, int trimType)
	throws SQLException  {

		// A negative indicator binds SQL NULL using fSqlType regardless of the host value. Without
		// an indicator the host value is bound.
		if (esqlInd != null && esqlInd.integer() < 0)	{
			ps.setNull(col,fSqlType);
		}	else if (hostVar instanceof PicNativeFloat)	{
			ps.setFloat(col, ((PicNativeFloat)hostVar).tofloat());
		}	else if (hostVar instanceof PicNativeDouble)	{
			ps.setDouble(col, ((PicNativeDouble)hostVar).todouble());
		}	else if (hostVar instanceof ObjectVar)	{

				Object obj = ((ObjectVar)hostVar).getId();
			if( obj != null )
				{
			// A cursor handle is not bound; it is kept in cursHndl, where regOutVar and toVar use
			// it.
			if( obj instanceof EsqlCursorHndl )
					cursHndl = (EsqlCursorHndl)obj;
			else if (obj instanceof byte[])
					ps.setObject(col,(byte[])obj);
				else
					ps.setObject(col,obj);
				}	else {
						ps.setNull(col,fSqlType);
				}
		}	else if (hostVar instanceof NumericVar)	{
			ps.setBigDecimal(col, ((NumericVar)hostVar).num().bigDecimalValue());

		}	else if( hostVar instanceof PicX && hostVar.isSqlBinary() ){
			// The stream covers exactly the host variable's bytes within its memory, starting at
			// its offset.
			InputStream bays = new ByteArrayInputStream(hostVar.getMemory(), hostVar.getOffset(), hostVar.length());
			ps.setBinaryStream(col, bays, hostVar.length());
		}	else if (fSqlType == java.sql.Types.CLOB && modeIO != MODE_IO_NONE) {
						 Clob clob;
						 // Example: esqlLen 3 with the value "ABCDE" binds "ABC"; an esqlLen at or
						 // above the length binds the whole text.
						 if (esqlLen != null && esqlLen.toint() <  hostVar.toString().length() )
				clob = new SerialClob(hostVar.toString().substring(0, esqlLen.toint()).toCharArray());
						 else
				clob = new SerialClob(hostVar.toString().toCharArray());

			ps.setClob(col,clob);
		}	else if (fSqlType == java.sql.Types.BLOB && modeIO != MODE_IO_NONE) {
				Blob blob;
			if  (esqlLen != null && esqlLen.toint() <  hostVar.toString().length() )
				blob = new SerialBlob(hostVar.toString().substring(0, esqlLen.toint()).getBytes());
				else
				blob = new SerialBlob(hostVar.toString().getBytes());

				ps.setBlob(col,blob);
		}	else if (fSqlType == java.sql.Types.CHAR && modeIO != MODE_IO_NONE) {

			// With raw-row reading enabled, strings go through paramSetString, which may bind the
			// raw bytes instead.
			switch (trimType) {
				case TRIM_NONE  : if ( esqlLen != null && esqlLen.toint() <  hostVar.toString().length() )
						if (EsqlRuntime.db2DataRowAsByteThreshold > 0) 
							paramSetString(ps, col, hostVar.toString().substring(0, esqlLen.toint()));
								else
							ps.setString(col, hostVar.toString().substring(0, esqlLen.toint()));
							else
						if (EsqlRuntime.db2DataRowAsByteThreshold > 0) 
							paramSetString(ps, col, hostVar.toString());
								else
							ps.setString(col, hostVar.toString());
						break;
				case TRIM_ALL  :
				// TRIM_ALL and TRIM_ALL2 strip every trailing blank; the default keeps at least
				// one character, so an all-blank field binds as one space rather than an empty
				// string.
				case TRIM_ALL2  : if ( esqlLen != null && esqlLen.toint() <  rtrim(hostVar,TRIM_ALL,trimType).length() )
						if (EsqlRuntime.db2DataRowAsByteThreshold > 0) 
								paramSetString(ps, col, rtrim(hostVar,TRIM_ALL,trimType).substring(0, esqlLen.toint()));
								else
							ps.setString(col, rtrim(hostVar,TRIM_ALL,trimType).substring(0, esqlLen.toint()));
							else
						if (EsqlRuntime.db2DataRowAsByteThreshold > 0) 
								paramSetString(ps, col, rtrim(hostVar,TRIM_ALL,trimType));
						else
								ps.setString(col, rtrim(hostVar,TRIM_ALL,trimType));
						break;
				default : if ( esqlLen != null && esqlLen.toint() <  rtrim(hostVar,TRIM_LEAVE1,trimType).length() )
						if (EsqlRuntime.db2DataRowAsByteThreshold > 0) 
								paramSetString(ps, col, rtrim(hostVar,TRIM_LEAVE1,trimType).substring(0, esqlLen.toint()));
								else
							ps.setString(col, rtrim(hostVar,TRIM_LEAVE1,trimType).substring(0, esqlLen.toint()));
							else
						if (EsqlRuntime.db2DataRowAsByteThreshold > 0) 
								paramSetString(ps, col, rtrim(hostVar,TRIM_LEAVE1,trimType));
								else
							ps.setString(col, rtrim(hostVar,TRIM_LEAVE1,trimType));
						break;
			}

		}	else	{
			// Non-CHAR types, and every type when the mode is NONE, are bound with setObject so
			// the driver converts the string.
			switch (trimType) {
				case TRIM_NONE  : if ( esqlLen != null && esqlLen.toint() <  hostVar.toString().length() )
							ps.setObject(col, hostVar.toString().substring(0, esqlLen.toint()));
						else
							ps.setObject(col, hostVar.toString());
						break;
				case TRIM_ALL  :
				case TRIM_ALL2  : if ( esqlLen != null && esqlLen.toint() <  rtrim(hostVar,TRIM_ALL,trimType).length() )
						ps.setObject(col, rtrim(hostVar,TRIM_ALL,trimType).substring(0, esqlLen.toint()));
						else
						ps.setObject(col, rtrim(hostVar,TRIM_ALL,trimType));
						break;
				default : if ( esqlLen != null && esqlLen.toint() <  rtrim(hostVar,TRIM_LEAVE1,trimType).length() )
						ps.setObject(col, rtrim(hostVar,TRIM_LEAVE1,trimType).substring(0, esqlLen.toint()));
						else
						ps.setObject(col, rtrim(hostVar,TRIM_LEAVE1,trimType));
						break;
			}
		 }
	}

  CobolVar getVar()	{return hostVar;}
  int getCol()	{return col;}
 
  /**
   * Registers the output parameter with fSqlType, or with the cursor handle's SQL type when an
   * earlier fromVar stored a handle.
   */
  void regOutVar(int col, CallableStatement ps)	  {
  if( cursHndl == null )
  regOutVar(col,ps,fSqlType);
  else
  regOutVar(col,ps,cursHndl.getCurSqlType()); 
  }

	/**
	 * If the driver rejects the registration, this variable becomes input-only, so toVar later
	 * skips it.
	 */
	void regOutVar(int col,CallableStatement ps, int type) {
		if (modeIO != MODE_IO_IN) 	{
			try {
				ps.registerOutParameter(col,type);
			} catch (SQLException ex) {
				modeIO = MODE_IO_IN;
			}
		}
	}

  boolean isResultNull() {
  return resultNull;
  }
  
	public void setHostVar( CobolVar hostVar, int type,int col, NumericVar esqlInd, NumericVar esqlLen, String modeIO )   {
	setHostVar(hostVar,type,col,esqlInd,esqlLen,modeIO,(short)-1);
	}
	/**
	 * Reuses this object for another host variable under the constructor's rules and also keeps
	 * sqlType; cursHndl and resultNull carry over from the previous use.
	 */
	public void setHostVar( CobolVar hostVar, int type,int col, NumericVar esqlInd, NumericVar esqlLen, String modeIO, short sqlType )
	{
			 
			this.hostVar=hostVar;  
			this.type=type;  
			this.sqlType=sqlType;
			this.col=col; 
			this.type=type;
			this.esqlInd=esqlInd; 
			this.esqlLen=esqlLen;
	
			if (modeIO == null)
			{
            this.modeIO = MODE_IO_NONE; 
			}
			else if ("IN".equals(modeIO))
			{
            this.modeIO = MODE_IO_IN;  
			}
			else if ("OUT".equals(modeIO))
			{
            this.modeIO = MODE_IO_OUT;
			}
			else
			{
	          this.modeIO = MODE_IO_INOUT;          
			}
	
			if (hostVar instanceof PicNativeFloat)
			{
					fSqlType = java.sql.Types.REAL;
			}
			else if (hostVar instanceof PicNativeDouble)
			{
					fSqlType = java.sql.Types.DOUBLE;		  
			}
			else if (hostVar instanceof ObjectVar)
			{
					fSqlType = java.sql.Types.LONGVARBINARY;	   
			}
			else if (hostVar instanceof NumericVar)
			{
					fSqlType = java.sql.Types.NUMERIC;
			}
			else
			{   
						fSqlType= java.sql.Types.CHAR ;
			}
			if( sqlType != -1 ) 
			{
			   fSqlType = sqlType;
			}
	}
	/**
	 * Writes the host value into column col of the current row of an updatable ResultSet, using
	 * _fromVar's order of cases. The trim mode comes from the .jdbc.kept_spaces property, with
	 * TRIM_LEAVE1 as default. The change reaches the database only when the caller updates the
	 * row.
	 */
	public void updateVar( int col, ResultSet rs)
	throws SQLException  {

	if (esqlInd != null && esqlInd.integer() < 0)
		{
			rs.updateNull(col);
		}
		else
		{
		int trimType = Config.getProperty( ".jdbc.kept_spaces", TRIM_LEAVE1);
			if (hostVar instanceof PicNativeFloat)
			{
				rs.updateFloat(col, ((PicNativeFloat)hostVar).tofloat());
			}
			else if (hostVar instanceof PicNativeDouble)
			{
				rs.updateDouble(col, ((PicNativeDouble)hostVar).todouble());
			}
			else if (hostVar instanceof ObjectVar)
			{
	 
			  Object obj = ((ObjectVar)hostVar).getId();
			  if( obj != null )
			  {
			    if( obj instanceof EsqlCursorHndl )
					  cursHndl = (EsqlCursorHndl)obj;
			    else if (obj instanceof byte[])
					  rs.updateObject(col,(byte[])obj);
				  else
					  rs.updateObject(col,obj);
				}
				else
				  rs.updateNull(col); 
	 
			}
			else if (hostVar instanceof NumericVar)
			{
				rs.updateBigDecimal(col, ((NumericVar)hostVar).num().bigDecimalValue());
			}
			else if( hostVar instanceof PicX && hostVar.isSqlBinary() )
	 
			{
		InputStream bays = new ByteArrayInputStream(hostVar.getMemory(), hostVar.getOffset(), hostVar.length());
		rs.updateBinaryStream(col, bays, hostVar.length());
	    }
			else if (fSqlType == java.sql.Types.CLOB && modeIO != MODE_IO_NONE)
			{
		Clob clob;
		if ( esqlLen != null && esqlLen.toint() <  hostVar.toString().length() )
				clob = new SerialClob(hostVar.toString().substring(0, esqlLen.toint()).toCharArray());
		else
				clob = new SerialClob(hostVar.toString().toCharArray());
			  rs.updateClob(col,clob);
			}
			else if (fSqlType == java.sql.Types.BLOB && modeIO != MODE_IO_NONE)
			{
		Blob blob;
		if ( esqlLen != null && esqlLen.toint() <  hostVar.toString().length() )
				blob = new SerialBlob(hostVar.toString().substring(0, esqlLen.toint()).getBytes());
		else
				blob = new SerialBlob(hostVar.toString().getBytes());
		rs.updateBlob(col, blob);
			}
			else if (fSqlType == java.sql.Types.CHAR && modeIO != MODE_IO_NONE)
			{
		switch (trimType) {
			case TRIM_NONE  : if ( esqlLen != null && esqlLen.toint() <  hostVar.toString().length() )
					rs.updateString(col, hostVar.toString().substring(0, esqlLen.toint()));
					else
					rs.updateString(col, hostVar.toString());
					break;
			case TRIM_ALL  :
			case TRIM_ALL2  : if ( esqlLen != null && esqlLen.toint() <  rtrim(hostVar,TRIM_ALL,trimType).length() )
					rs.updateString(col, rtrim(hostVar,TRIM_ALL,trimType).substring(0, esqlLen.toint()));
					else
					rs.updateString(col, rtrim(hostVar,TRIM_ALL,trimType));
					break;
			default : if ( esqlLen != null && esqlLen.toint() <  rtrim(hostVar,TRIM_LEAVE1,trimType).length() )
					rs.updateString(col, rtrim(hostVar,TRIM_LEAVE1,trimType).substring(0, esqlLen.toint()));
					else
					rs.updateString(col, rtrim(hostVar,TRIM_LEAVE1,trimType));
					break;
		}
			}
			else
			{
		switch (trimType) {
			case TRIM_NONE  : if ( esqlLen != null && esqlLen.toint() <  hostVar.toString().length() )
					rs.updateObject(col, hostVar.toString().substring(0, esqlLen.toint()));
					else
					rs.updateObject(col, hostVar.toString());
					break;
			case TRIM_ALL  :
			case TRIM_ALL2  : if ( esqlLen != null && esqlLen.toint() <  rtrim(hostVar,TRIM_ALL,trimType).length() )
					rs.updateObject(col, rtrim(hostVar,TRIM_ALL,trimType).substring(0, esqlLen.toint()));
					else
					rs.updateObject(col, rtrim(hostVar,TRIM_ALL,trimType));
					break;
			default : if ( esqlLen != null && esqlLen.toint() <  rtrim(hostVar,TRIM_LEAVE1,trimType).length() )
					rs.updateObject(col, rtrim(hostVar,TRIM_LEAVE1,trimType).substring(0, esqlLen.toint()));
					else
					rs.updateObject(col, rtrim(hostVar,TRIM_LEAVE1,trimType));
					break;
		}
			 }
	    }
	}

	/**
	 * Reads output parameter col of a called procedure into the host variable, trimming as
	 * toVar(int, ResultSet) does; input-only parameters are left alone.
	 */
	boolean toVar(int col, CallableStatement cs) throws SQLException {
		return toVar(col, cs, TRIM_LEAVE1);
	}

public short getFSqlType() {
    return fSqlType;
}

	public void setName( String nam ) 
	{
		name = nam;
	}
	public String getName()
	{
	return name;
	}
	public void setSpecType( int typ )
	{
	specType = typ;
	}
	public int getSpecType()
	{
	return specType;
	}
	
	/**
	 * If the host variable is at least as long as the threshold and the parameter metadata reports
	 * VARCHAR or CHAR, binds the host variable's own bytes with setBytes, limited first by esqlLen
	 * and then by the parameter precision. Example: host length 300, esqlLen 250 and precision 200
	 * bind 200 bytes. Any other case binds value with setString, and failures are only logged,
	 * never thrown.
	 */
	private void paramSetString(PreparedStatement ps, int col, String value) {
		try {
			int type = -1;
			int plen = hostVar.getLength();
			int parLen = -1;
			// Metadata is queried only for long host variables; if the query fails, type stays -1
			// and the string path is used.
			try {
			if (plen >= EsqlRuntime.db2DataRowAsByteThreshold) {
			 type = ps.getParameterMetaData().getParameterType(col);
			 parLen = ps.getParameterMetaData().getPrecision(col);
			}
			} catch (Exception ex) {
				if (log != null) log.info("EsqlHostVar: exception on getType parameter (paramSetString) " + hostVar.getName() + ex);
			}
			if ((type == java.sql.Types.VARCHAR || type == java.sql.Types.CHAR) && plen >= EsqlRuntime.db2DataRowAsByteThreshold) {
				int len = 0;
				if ( esqlLen != null && esqlLen.toint() <  hostVar.toString().length() )
					len = esqlLen.toint();
				else
					len = hostVar.toString().length();
				if (log != null) {
					log.info("EsqlHostVar: paramSetParameter " + hostVar.getName() + " len=" + plen + " setBytes " + ps.getParameterMetaData().getParameterType(col) + ", " + value.getBytes().length + ", " + value.getBytes());
					log.info("EsqlHostVar: paramSetParameter value   [" + bytesToHex(value.getBytes()) + "]");
					log.info("EsqlHostVar: paramSetParameter hostVar [" + bytesToHex(hostVar.getMyMemory(len)) + "]" + len);
				}		

				if (parLen > 0 && parLen < len)
					ps.setBytes(col, hostVar.getMyMemory(parLen));
				else
					ps.setBytes(col, hostVar.getMyMemory(len));
			} else {
				ps.setString(col, value);
			}
		} catch (Exception ex) {
			if (log != null) log.info("EsqlHostVar: exception fromVar parameter (paramSetString) " + hostVar.getName() + ex);
		}
	}
	/**
	 * Gives two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF". The
	 * log lines here use it.
	 */
	static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
			for ( int j = 0; j < bytes.length; j++ ) {
					int v = bytes[j] & 0xFF;
					hexChars[j * 2] = HEX_ARRAY[v >>> 4];
					hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
			}
			return new String(hexChars);
	}
	static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
}
