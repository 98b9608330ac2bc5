package com.veltera.rts;

import java.sql.ResultSet;

/**
 * A cursor handle allocated by the program (ALLOCATE) and passed as a host variable to a
 * procedure that returns a result set. The procedure's result set becomes the cursor's rows, so
 * the program fetches from the handle as from a declared cursor.
 */
public class EsqlCursorHndl extends EsqlCursor {

	private final int sqlType;

	/**
	 * @param cursorType ResultSet type
	 * @param sqlType the SQL type the output parameter is registered with
	 * @param own the program object that allocated it
	 */
	public EsqlCursorHndl(int cursorType, int sqlType, Object own) {
		// The null name means is() never matches it; the program reaches it only through its
		// handle.
		super(null, cursorType, own);
		this.sqlType = sqlType;
	}

	public int getCurSqlType() {
		return sqlType;
	}

	/**
	 * Takes the result set read from the procedure's output parameter; null when it gave none.
	 */
	public void setRs(ResultSet rs) {
		// outEnd is cleared for the new rows. With null, a later fetch is reported as on a cursor
		// not open.
		setResultSet(rs);
	}
}
