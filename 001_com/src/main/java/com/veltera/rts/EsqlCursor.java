package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Vector;

/**
 * One declared ESQL cursor or statement of a program: its query (its own text or an
 * EsqlPrepare), the host variables bound to its parameters and columns, and, once open, its
 * result set. The cursor is known to the program by an int handle that an ObjectVar resolves
 * back to it.
 */
public class EsqlCursor {

	/** Fetch orientations, as numbered by the fetch calls. */
	public static final int FETCH_NEXT = 1;
	public static final int FETCH_FIRST = 2;
	public static final int FETCH_LAST = 3;
	public static final int FETCH_PRIOR = 4;
	public static final int FETCH_ABSOLUTE = 5;
	public static final int FETCH_RELATIVE = 6;

	public String name;

	private final Object owner;
	private final int type;
	private final int handle;
	private final Logger log = LoggerFactory.get(LoggerFactory.TR_ESQL);
	private int holdability;
	private boolean updatable;
	private String query;
	private EsqlPrepare prepare;
	/** The statement this cursor prepared itself; a prepare's statement belongs to the prepare. */
	private PreparedStatement stmt;
	/**
	 * The statement last executed, this cursor's own or the prepare's. Only getWarnings reads it,
	 * and close forgets it without closing it.
	 */
	private PreparedStatement lastStmt;
	private ResultSet rs;
	private int rowCount;
	private boolean outEnd;
	private boolean nullResult;
	/** Host variables by position; element 0 is a placeholder, as EsqlRuntime.setParams wants. */
	private final Vector params = new Vector();
	private final Vector cols = new Vector();

	/**
	 * @param curName cursor name, or null for an unnamed statement
	 * @param cursorType ResultSet type (forward only or scrollable)
	 * @param own the program object that declared it
	 */
	public EsqlCursor(String curName, int cursorType, Object own) {
		name = curName;
		type = cursorType;
		owner = own;
		// The handle is final, so it stays the same when the cursor is closed and opened again.
		handle = (int) ObjectVar.ssetId(this);
	}

	public boolean is(String curName, Object own) {
		// An unnamed cursor never matches. Names compare case-insensitively, owners by identity.
		return name != null && name.equalsIgnoreCase(curName) && owner == own;
	}

	public int getHandle() {
		return handle;
	}

	public void setQuery(String q) {
		query = q;
	}

	public String getQuery() {
		return prepare != null ? prepare.getQuery() : query;
	}

	/**
	 * The query followed by the values bound to its parameters, for the trace.
	 */
	public String getQueryLog() {
		StringBuffer sb = new StringBuffer(String.valueOf(getQuery()));
		// The trace stops at the first unbound position: parameters bound at 1, 2 and 4 show only
		// 1 and 2.
		for (int i = 1; i < params.size() && params.get(i) != null; i++) {
			sb.append(i == 1 ? " [" : ", ");
			sb.append(((EsqlHostVar) params.get(i)).getVar().toString().trim());
			if (i + 1 == params.size() || params.get(i + 1) == null)
				sb.append(']');
		}
		return sb.toString();
	}

	public void setHoldability(int h) {
		holdability = h;
	}

	public int getHoldability() {
		return holdability;
	}

	public int getType() {
		return type;
	}

	public void setUpdatable() {
		updatable = true;
	}

	public void setPrepare(EsqlPrepare p) {
		prepare = p;
	}

	private static void put(Vector v, int order, EsqlHostVar hv) {
		// The vector grows with null holes, and index 0 is left null as the placeholder. Order 3
		// on an empty vector gives size 4 with 0..2 null; binding the same order again replaces
		// it.
		while (v.size() <= order)
			v.addElement(null);
		v.set(order, hv);
	}

	/**
	 * Binds result column order (1-based) to a host variable.
	 */
	public void bindCol(CobolVar val, int hvType, int order, NumericVar ind, NumericVar len) {
		put(cols, order, new EsqlHostVar(val, hvType, order, ind, len));
	}

	/**
	 * Binds parameter order (1-based) to a host variable; mode is "IN", "OUT", another text for
	 * in-out, or null.
	 */
	public void setParam(CobolVar val, int hvType, int order, NumericVar ind, NumericVar len, String mode) {
		put(params, order, new EsqlHostVar(val, hvType, order, ind, len, mode));
	}

	/**
	 * Sets the parameters bound so far on the statement.
	 */
	public void setParams(PreparedStatement ps) throws SQLException {
		// A size above 1 means at least one parameter is bound past the placeholder.
		if (params.size() > 1)
			EsqlRuntime.setParams(ps, params);
	}

	/**
	 * Called with the statement text just before it runs; it only traces it.
	 */
	public void callExecuteHook(String q, PreparedStatement ps) {
		if (log != null)
			log.info("EsqlCursor: execute [" + q + "] cursor [" + name + "]");
	}

	/**
	 * Runs the statement on the connection.
	 *
	 * @return true when it produced a result set, false for an update count
	 */
	public boolean open(Connection con) throws SQLException {
		// A reopen drops the previous result set and the cursor's own statement. A prepare's
		// statement is not closed here.
		close();
		outEnd = false;
		nullResult = false;
		rowCount = 0;
		PreparedStatement ps;
		if (prepare != null) {
			if (prepare.getHstmt() == null)
				EsqlRuntime.esqlError(EsqlRuntime.ESQL_INVALID_SEQUENCE, ": statement not prepared " + prepare.getName());
			prepare.setParams(this);
			rs = prepare.exec(type, holdability, this);
			rowCount = prepare.getRowCount();
			ps = prepare.getHstmt();
		} else {
			if (query == null || query.trim().length() == 0)
				EsqlRuntime.esqlError(EsqlRuntime.ESQL_INVALID_SEQUENCE, ": no statement for " + name);
			// Kept in stmt so close can close it.
			ps = stmt = EsqlRuntime.getStatement(con, query, type, holdability, updatable);
			setParams(ps);
			int fetchSize = Config.getProperty(".jdbc.fetch_size", 0);
			// veltera.jdbc.fetch_size 0 keeps the driver's default. Statements that isStatNoData
			// marks as returning no rows are left alone.
			if (fetchSize != 0 && !EsqlRuntime.isStatNoData(query))
				ps.setFetchSize(fetchSize);
			callExecuteHook(query, ps);
			// For a query rowCount stays 0; only an update count is stored.
			if (ps.execute())
				rs = ps.getResultSet();
			else
				rowCount = ps.getUpdateCount();
		}
		lastStmt = ps;
		// The output parameters of a CALL are read back into their host variables.
		if (ps instanceof CallableStatement && params.size() > 1)
			EsqlRuntime.fillHostVars((CallableStatement) ps, params);
		return rs != null;
	}

	/**
	 * Moves the cursor and, when intoHostVars is set, copies the row into the bound columns.
	 *
	 * @param fetchType one of the FETCH_ orientations
	 * @param offset the row for FETCH_ABSOLUTE, the distance for FETCH_RELATIVE
	 * @return 0 for a row, 1 for a row with a truncated column, -1 for no row
	 */
	public int fetch(int fetchType, boolean intoHostVars, int offset) throws SQLException {
		ResultSet r = current();
		boolean found;
		switch (fetchType) {
		case FETCH_FIRST:
			found = r.first();
			break;
		case FETCH_LAST:
			found = r.last();
			break;
		case FETCH_PRIOR:
			found = r.previous();
			break;
		case FETCH_ABSOLUTE:
			found = r.absolute(offset);
			break;
		case FETCH_RELATIVE:
			found = r.relative(offset);
			break;
		// FETCH_NEXT, and any number not listed above, moves forward one row.
		default:
			found = r.next();
			break;
		}
		// Both flags are reset on every fetch, so a previous row's null flag does not carry over.
		outEnd = !found;
		nullResult = false;
		if (!found)
			return -1;
		// Only the placeholder, or no bound columns: the row is moved to but nothing is copied.
		if (!intoHostVars || cols.size() <= 1)
			return 0;
		boolean trunc = EsqlRuntime.fillHostVars(r, cols);
		nullResult = EsqlRuntime.searchNullWithoutInd(cols);
		return trunc ? 1 : 0;
	}

	/**
	 * The warnings of the result set, or of the statement when there is none; null when they
	 * cannot be read.
	 */
	public SQLWarning getWarnings() {
		try {
			if (rs != null)
				return rs.getWarnings();
			// The result set's warnings come first, then the statement's. Before any open both are
			// null.
			return lastStmt != null ? lastStmt.getWarnings() : null;
		} catch (SQLException ex) {
			return null;
		}
	}

	public int getRowCount() {
		return rowCount;
	}

	public boolean isDeleteUpdate() {
		String q = getQuery();
		return q != null && EsqlRuntime.isDeleteUpdate(q);
	}

	/**
	 * True when the last fetched row had a null column whose host variable has no indicator.
	 */
	public boolean hasNullResult() {
		return nullResult;
	}

	/**
	 * True when the last fetch found no row.
	 */
	public boolean isCursorOutEnd() {
		return outEnd;
	}

	/**
	 * Closes the result set and the statement the cursor prepared itself. It can be opened again.
	 */
	public void close() throws SQLException {
		// The fields are cleared before closing, so the cursor reads as closed even if a close
		// throws.
		ResultSet r = rs;
		PreparedStatement s = stmt;
		rs = null;
		stmt = null;
		lastStmt = null;
		try {
			if (r != null)
				r.close();
		} finally {
			if (s != null)
				s.close();
		}
	}

	protected void setResultSet(ResultSet r) {
		// rowCount and nullResult keep their values; only outEnd is reset.
		rs = r;
		outEnd = false;
	}

	private ResultSet current() throws SQLException {
		if (rs == null)
			EsqlRuntime.esqlError(EsqlRuntime.ESQL_INVALID_SEQUENCE, ": cursor not open " + name);
		return rs;
	}

	/**
	 * Sets column colName of the current row from a host variable; updateRow writes the row.
	 */
	public void updateCol(CobolVar val, String colName, int hvType, int order, NumericVar ind, NumericVar len) throws SQLException {
		ResultSet r = current();
		// findColumn gets the name without its surrounding spaces.
		new EsqlHostVar(val, hvType, order, ind, len).updateVar(r.findColumn(colName.trim()), r);
	}

	public void updateRow() throws SQLException {
		// Writes what updateCol and updateNull set on the current row; the result set must be
		// updatable.
		current().updateRow();
	}

	public void updateNull(String colName) throws SQLException {
		ResultSet r = current();
		r.updateNull(r.findColumn(colName.trim()));
	}

	public void deleteRow() throws SQLException {
		current().deleteRow();
	}
}
