/*
 * Binds a COBOL table host variable as a PL/SQL index-by table or collection array through the
 * Oracle JDBC driver, reaching the driver classes only by reflection. A static initializer
 * resolves the driver's statement, ARRAY, ArrayDescriptor and Datum members once for all
 * instances. fromVar builds an array from every element of the host table and binds it. regOutVar
 * registers an index-table OUT parameter sized by the table's first dimension, and after execution
 * toVar copies the returned elements back into the table. The mode decoded in the constructor
 * decides which of these steps act.
 */
package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class EsqlOraHostVar extends EsqlHostVar {

	/**
	 * Reflective handles filled once by the static block below and shared by every instance; the
	 * statement methods are invoked on the statement unwrapped to oraClass.
	 */
	private static Method registerIndexTableOutParameter;
	private static Method getOraclePlsqlIndexTable;
	private static Method createDescriptor;
	private static Method doubleValue;
	private static Method stringValue;
	private static Constructor arrayConstructor;
	
	/**
	 * Parameter type lists for the getMethod lookups: four ints for the index-table OUT
	 * registration, one int for the index-table getter, and a name plus a connection for
	 * descriptor creation.
	 */
	static Class[] mReturnOutPar = new Class[4];
	static Class[] mGetOra = new Class[1];
	static Class oraClass;
	static Class[] createDescPar = new Class[2];
	static Class arrayClass;
	static Class arrayDescClass;
	static Class datumClass;

	static {
		mReturnOutPar[0] = Integer.TYPE;
		mReturnOutPar[1] = Integer.TYPE;
		mReturnOutPar[2] = Integer.TYPE;
		mReturnOutPar[3] = Integer.TYPE;
		mGetOra[0]=Integer.TYPE;
		createDescPar[0]=String.class;
		createDescPar[1]=Connection.class;
		try {
			oraClass=Class.forName("oracle.jdbc.OracleCallableStatement"); 
			registerIndexTableOutParameter=oraClass.getMethod("registerIndexTableOutParameter", mReturnOutPar);
			getOraclePlsqlIndexTable=oraClass.getMethod("getOraclePlsqlIndexTable", mGetOra);
			arrayClass=Class.forName("oracle.sql.ARRAY");
			datumClass=Class.forName("oracle.sql.Datum");
			arrayDescClass=Class.forName("oracle.sql.ArrayDescriptor");
			createDescriptor=arrayDescClass.getMethod("createDescriptor", createDescPar);
			arrayConstructor=arrayClass.getConstructor(arrayDescClass, Connection.class, Object.class);
			doubleValue=datumClass.getMethod("doubleValue");
			stringValue=datumClass.getMethod("stringValue");
		} catch (Exception e) {
			// Any lookup failure, including a driver class missing from the class path, is
			// rethrown unchecked, so initialization of this class fails.
			throw new VelteraRuntimeException(e) ;
		}
	}
	public EsqlOraHostVar(CobolVar hv,int t,int c,NumericVar e, NumericVar lenVar,String mio) {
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
	
		// The SQL type is always ARRAY here, whatever the host variable's class, so a negative
		// indicator in _fromVar binds a NULL typed as ARRAY.
		fSqlType=java.sql.Types.ARRAY;
	}

	boolean toVar(int col,CallableStatement cs) throws java.sql.SQLException {
		return toVar(col,cs,TRIM_LEAVE1); 
	}
	boolean toVar(int col,CallableStatement cs, int typeIndTrunk) throws java.sql.SQLException {
		// IN-only parameters have nothing to read back; otherwise the result is true only once at
		// least one element has been copied.
		if (modeIO == MODE_IO_IN) {
			return false;
		}
		
		int len=0;
		try {
			// The reflective getter returns one driver Datum per element of the PL/SQL table at
			// this parameter position.
			Object[] outValue=(Object[])getOraclePlsqlIndexTable.invoke(cs.unwrap(oraClass),col);
			int dim=hostVar.getDimensions()[0];
			// Only as many elements as both sides hold are copied; e.g. a host table of 10 and 4
			// returned rows fills elements 1 to 4 and leaves 5 to 10 as they were.
			if (outValue.length<dim) {
				dim=outValue.length;
			}
			for (int i=0; i<dim; i++) {
				// Numeric-like JDBC types, with ROWID and BINARY grouped among them, are read
				// through doubleValue; every other spec type, including an unset one, is read as a
				// string.
				switch (getSpecType()) {
				case Types.ROWID:
				case Types.BIGINT:
				case Types.BINARY:
				case Types.NUMERIC :
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE : {
					// Host table elements are numbered from 1, hence i+1.
					hostVar.intAt(i+1).set(((Double)doubleValue.invoke(outValue[i])).doubleValue());
					break; 
				}
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
				default: {
					hostVar.intAt(i+1).set(((String)stringValue.invoke(outValue[i])));
					break;
					}
				}
			len=1;
			}
		} catch (Exception e) {
			// Failures are only logged, and the method returns whatever len held, so an error
			// after the first element still reports true.
			if (log != null) {
				log.info("EsqlOraHostVar: excepition toVar parameter " + hostVar.getName() + e);
			}
		}
		return (len>0);
	}

    /**
     * OUT-only parameters are never bound; SQL errors are logged and then rethrown.
     */
    void fromVar(int col,PreparedStatement ps, int trimType) throws SQLException {
		if (modeIO != MODE_IO_OUT) {
			try {
				_fromVar( col, ps, trimType );
			} catch ( java.sql.SQLException ex ) {
				if (log != null) {log.info("EsqlOraHostVar: excepition setting parameter " + hostVar.getName() + ex);}
				throw ex;
			}
		}
	  }

 private void _fromVar(int col,PreparedStatement ps, int trimType) throws java.sql.SQLException {
	 
	// A negative indicator binds NULL for the whole table, and no array is built.
	if (esqlInd != null && esqlInd.integer() < 0) {
	    ps.setNull(col, fSqlType);
	} else {
		if (modeIO != MODE_IO_OUT) {
			try {
			int dim = hostVar.getDimensions()[0]; 
	      	// Every element of the first dimension is sent; numeric elements become BigDecimal and
	      	// all others their string form.
	      	Object[] data = new Object[dim];
			for (int i = 0; i<dim;i++) {
				CobolVar elem = hostVar.intAt(i+1);
				data[i] = elem instanceof NumericVar ? ((NumericVar)elem).num().bigDecimalValue() : elem.toString();
			}
			// The collection type is looked up by this object's name from setName, upper-cased, on
			// the statement's own connection.
			Array array = (Array)arrayConstructor.newInstance(createDescriptor.invoke(arrayDescClass,getName().toUpperCase(),ps.getConnection()),
					ps.getConnection(),data);
			ps.setArray(col,array);
			} catch (Exception e) {
			if (log != null) {
				log.info("EsqlOraHostVar: excepition setting I parameter " + hostVar.getName() + e);
			}
			// Reflection errors are wrapped so callers see only SQLException.
			throw e instanceof SQLException ? (SQLException)e : new SQLException(e);
			}
		}
	}
 }

	/**
	 * Registers the maximum element count from the first dimension, the element SQL type from
	 * specType and the element length from the host variable; failures are only logged and modeIO
	 * is left unchanged.
	 */
	void regOutVar(int col,CallableStatement ps) {
		if (modeIO != MODE_IO_IN) {
			try {
				registerIndexTableOutParameter.invoke(ps.unwrap(oraClass), col,
						hostVar.getDimensions()[0], getSpecType(),hostVar.getLength());
		   	} catch( Exception e ){
				if (log != null) {
					log.info("EsqlOraHostVar: excepition setting O parameter " + hostVar.getName() + e);
				}
			}
		}
	    
	}
}
