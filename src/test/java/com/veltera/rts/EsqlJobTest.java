/*
 * Runs embedded SQL calls against an in-memory H2 database through EsqlRuntime, with the host
 * variables laid over one working-storage byte array as a compiled program would lay them. Program
 * holds the SQLCA fields and host variables and records each step's SQLCODE and values in seen.
 * Tests either call it whole or drive its helpers and the runtime directly, then compare seen with
 * the expected trace. JDBC settings come from Config properties set before each test. The current
 * thread's environment is destroyed after each test, and each test connects under its own database
 * name.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;
import com.veltera.types.PicDisplay;
import com.veltera.types.PicX;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Embedded SQL over JDBC (H2 in memory), as a compiled program calls EsqlRuntime. */
class EsqlJobTest {

	/**
	 * The program's SQLCA, host variables (with indicators) and a statement handle, over its
	 * working storage; each paragraph notes "step SQLCODE [values]" in seen.
	 */
	static class Program implements VelteraCall {
		/**
		 * SQLCA takes bytes 0-319 and the host variables follow: EMP-ID 320-323, EMP-NAME 324-333,
		 * EMP-SAL from 334, IND 341-344, SAL-IND 345-348 and the statement handle 349-356. Tests
		 * place extra ObjectVar items at 357, still inside the 400 bytes.
		 */
		final byte[] ws = new byte[400];
		final PicX sqlca = Factory.getVarAlphanum(ws, 0, 320, false, null, null, null, "SQLCA", false, false);
		/**
		 * SQLCODE, SQLERRMC, SQLERRD-3 and SQLSTATE are declared on sqlca at offsets 12, 18, 288
		 * and 312, so the runtime reports through them by filling sqlca.
		 */
		final NumericVar sqlcode = Factory.getVarNativeBinary(sqlca, 12, 4, false, null, null, null, "SQLCODE", false, 9, 0, true, false, false);
		final PicX sqlerrmc = Factory.getVarAlphanum(sqlca, 18, 254, false, null, null, null, "SQLERRMC", false, false);
		final NumericVar rows = Factory.getVarNativeBinary(sqlca, 288, 4, false, null, null, null, "SQLERRD-3", false, 9, 0, true, false, false);
		final PicX sqlstate = Factory.getVarAlphanum(sqlca, 312, 5, false, null, null, null, "SQLSTATE", false, false);
		final PicDisplay id = new PicDisplay(ws, 320, 4, 0, false, null, null, "EMP-ID", 0, false, false, false);
		final PicX name = new PicX(ws, 324, 10, null, null, "EMP-NAME", false, false);
		final PicDisplay sal = new PicDisplay(ws, 334, 5, 2, true, null, null, "EMP-SAL", 0, false, false, false);
		final PicDisplay ind = new PicDisplay(ws, 341, 4, 0, true, null, null, "IND", 0, false, false, false);
		final PicDisplay salInd = new PicDisplay(ws, 345, 4, 0, true, null, null, "SAL-IND", 0, false, false, false);
		final ObjectVar h = new ObjectVar(ws, 349, 8, null, null, "STMT", false);
		final EsqlRuntime sql = EsqlRuntime.get();
		final List<String> seen = new ArrayList<>();

		Program() {
			// Working storage starts as zero bytes; blanking gives the name spaces instead.
			name.setSpace();
		}

		/**
		 * Builds "step SQLCODE v1 v2 ..." with each value trimmed; for example, name, salary and
		 * indicator give "select 0 BOB 0.00 -1".
		 */
		void saw(String step, CobolVar... values) {
			StringBuilder sb = new StringBuilder(step).append(' ').append(sqlcode.toint());
			for (CobolVar v : values)
				sb.append(' ').append(v.toString().trim());
			seen.add(sb.toString());
		}

		/**
		 * Declares a fresh statement on each call and binds the three parameters by position. A
		 * null salary sets SAL-IND to -1, so the column is stored as NULL and sal only holds a
		 * placeholder 0. A duplicate key gives SQLCODE 23505 and 0 rows.
		 */
		void insert(int newId, String newName, String newSal) {
			h.set(sql.declareStmt(sqlca, null, "insert into emp values (?, ?, ?)", null, this));
			id.set(newId);
			name.set(newName);
			ind.set(0);
			salInd.set(newSal == null ? -1 : 0);
			sal.set(newSal == null ? "0" : newSal);
			sql.setParam(h, id, 0, 1, ind, null, null);
			sql.setParam(h, name, 0, 2, ind, null, null);
			sql.setParam(h, sal, 0, 3, salInd, null, null);
			sql.execute(sqlca, h);
			saw("insert", rows);
		}

		/** SELECT EMP_NAME, SAL INTO :name, :sal:salInd FROM EMP WHERE ID = :id */
		void selectInto(int key) {
			// EMP-ID is the parameter here and a bound column in fetchAll. When no row is found
			// (SQLCODE 100), the host variables keep their previous values, as the trace for key 9
			// shows.
			h.set(sql.declareStmt(sqlca, null, "select name, sal from emp where id = ?", null, this));
			id.set(key);
			sql.setParam(h, id, 0, 1, ind, null, null);
			sql.bindCol(h, name, 0, 1, ind, null);
			sql.bindCol(h, sal, 0, 2, salInd, null);
			sql.execute(sqlca, h);
			saw("select", name, sal, salInd);
		}

		/** OPEN the cursor on h, FETCH INTO :id, :name until SQLCODE is not 0, CLOSE */
		void fetchAll() {
			sql.bindCol(h, id, 0, 1, ind, null);
			sql.bindCol(h, name, 0, 2, ind, null);
			sql.open(sqlca, h);
			saw("open");
			// The failing fetch is recorded too, so each cursor trace ends with a fetch line
			// carrying 100 and the last row's values still in the host variables.
			do {
				sql.fetchInto(sqlca, h, 1);
				saw("fetch", id, name);
			} while (sqlcode.toint() == 0);
			sql.closeCursor(sqlca, h);
			saw("close");
		}

		public Object call(Object[] argv) {
			// argv[0] names the database for this connection.
			sql.connect(sqlca, (String) argv[0], "", "");
			saw("connect");
			sql.executeImmediate(sqlca, "create table emp(id int primary key, name char(10), sal decimal(7,2))");
			saw("create");
			insert(1, "ANN", "10.5");
			insert(2, "BOB", null);
			insert(3, "CY", "30");
			// Key 1 already exists, so this insert fails with 23505, and SQLSTATE is recorded as
			// its own entry.
			insert(1, "DUP", "1");
			seen.add(sqlstate.toString());
			selectInto(2);
			selectInto(9);
			// Cursor C1 selects id > 1, so fetchAll returns rows 2 and 3 and then SQLCODE 100.
			h.set(sql.declareStmt(sqlca, "C1", "select id, name from emp where id > ? order by id", null, this));
			id.set(1);
			sql.setParam(h, id, 0, 1, ind, null, null);
			fetchAll();
			// The prepared text names the host variable :minsal, bound by position to sal = 20;
			// only CY (30) qualifies, since ANN has 10.5 and BOB a NULL salary.
			sql.prepare(sqlca, "S1", "select id, name from emp where sal > :minsal");
			h.set(sql.declare(sqlca, "C2", "S1", null, this));
			sal.set("20");
			sql.setParam(h, sal, 0, 1, ind, null, null);
			fetchAll();
			sql.commit(sqlca);
			saw("commit");
			// With autocommit off, the rollback restores row 3 and the later select still finds CY
			// with 30.00.
			sql.executeImmediate(sqlca, "delete from emp where id = 3");
			sql.rollback(sqlca);
			saw("rollback");
			selectInto(3);
			sql.disconnect(sqlca);
			saw("disconnect");
			return seen;
		}
	}

	/** A user data source whose connect fails with an exception that has no message. */
	public static class FailingSource implements MyDataSource {
		/**
		 * The SQLException has no message; errorsGoToTheSqlca expects SQLCODE 99999 and SQLSTATE
		 * XXXXX from it.
		 */
		public Connection connect(String dsn, String user, String pwd) throws SQLException {
			throw new SQLException();
		}
	}

	@BeforeEach
	void settings() {
		Config.setProperty("veltera.jdbc.driver", "org.h2.Driver");
		Config.setProperty("veltera.jdbc.url", "jdbc:h2:mem:");
	}

	@AfterEach
	void endOfRun() {
		Config.unsetProperty("veltera.jdbc.driver");
		Config.unsetProperty("veltera.jdbc.url");
		Config.unsetProperty("veltera.jdbc.autocommit");
		Config.unsetProperty("veltera.jdbc.datasource");
		// Runs after the properties are cleared and drops the environment kept for the current
		// thread.
		VelteraSystem.destroyEnv(Thread.currentThread());
	}

	@Test
	void connectInsertSelectCursorsRollbackAndDisconnect() {
		// Autocommit off is what lets the rollback in call undo the delete of row 3.
		Config.setProperty("veltera.jdbc.autocommit", "false");
		assertEquals(List.of("connect 0", "create 0", "insert 0 1", "insert 0 1", "insert 0 1", "insert 23505 0", "23505",
				"select 0 BOB 0.00 -1", "select 100 BOB 0.00 -1",
				"open 0", "fetch 0 2 BOB", "fetch 0 3 CY", "fetch 100 3 CY", "close 0",
				"open 0", "fetch 0 3 CY", "fetch 100 3 CY", "close 0",
				"commit 0", "rollback 0", "select 0 CY 30.00 0", "disconnect 0"), new Program().call(new Object[] {"esqljob"}));
	}

	@Test
	void procedureCallAndPositionedUpdate() {
		Program p = new Program();
		EsqlRuntime sql = p.sql;
		sql.connect(p.sqlca, "esqlcall", "", "");
		// H2 maps the alias MYABS to Math.abs(int), giving a function the call below can invoke.
		sql.executeImmediate(p.sqlca, "create alias MYABS for 'java.lang.Math.abs(int)'");
		p.id.set(0);
		p.sal.set("-7");
		p.ind.set(0);
		p.salInd.set(0);
		// Host variables come in value and indicator pairs in placeholder order: id receives the
		// return value and sal supplies -7, so id ends as 7.
		sql.procedure(p.sqlca, "{? = call MYABS(?)}", new CobolVar[] {p.id, p.ind, p.sal, p.salInd});
		p.saw("call", p.id);

		sql.executeImmediate(p.sqlca, "create table emp(id int primary key, name char(10), sal decimal(7,2))");
		p.insert(5, "OLD", "1");
		// rsUpdateCol below changes column 2, NAME, of the fetched row through this cursor, and
		// rsUpdateRow writes it back.
		p.h.set(sql.declareStmt(p.sqlca, "CU", "select id, name from emp where id = 5", null, p, true));
		sql.bindCol(p.h, p.id, 0, 1, p.ind, null);
		sql.bindCol(p.h, p.name, 0, 2, p.ind, null);
		sql.open(p.sqlca, p.h);
		sql.fetchInto(p.sqlca, p.h, 1);
		p.name.set("NEW");
		sql.rsUpdateCol(p.sqlca, p.h, "NAME", p.name, 0, 2, p.ind, null);
		sql.rsUpdateRow(p.sqlca, p.h);
		p.saw("update");
		sql.closeCursor(p.sqlca, p.h);
		// Blanking name first shows that NEW in the next select comes from the table, not from the
		// host variable.
		p.name.setSpace();
		p.selectInto(5);

		// UPDATE and DELETE with host variables; SQLERRD(3) counts the rows
		p.h.set(sql.declareStmt(p.sqlca, null, "update emp set sal = ? where id = ?", null, p));
		p.sal.set("2.5");
		sql.setParam(p.h, p.sal, 0, 1, p.salInd, null, null);
		// id still holds 5 from the last selectInto, so one row is updated and SQLERRD(3) is 1.
		sql.setParam(p.h, p.id, 0, 2, p.ind, null, null);
		sql.execute(p.sqlca, p.h);
		p.saw("update", p.rows);
		p.selectInto(5);
		p.h.set(sql.declareStmt(p.sqlca, null, "delete from emp where id = ?", null, p));
		sql.setParam(p.h, p.id, 0, 1, p.ind, null, null);
		sql.execute(p.sqlca, p.h);
		p.saw("delete", p.rows);
		// After the delete the select gets 100, and the host variables still show the row's last
		// values.
		p.selectInto(5);
		assertEquals(List.of("call 0 7", "insert 0 1", "update 0", "select 0 NEW 1.00 0", "update 0 1",
				"select 0 NEW 2.50 0", "delete 0 1", "select 100 NEW 2.50 0"), p.seen);
	}

	@Test
	void preparedStatementsKeepLiteralsAndCallResults() {
		Program p = new Program();
		EsqlRuntime sql = p.sql;
		sql.connect(p.sqlca, "esqlprep", "", "");
		sql.executeImmediate(p.sqlca, "create table emp(id int primary key, name char(10), sal decimal(7,2))");
		// a literal with a comma and a colon among the host variables stays as written
		sql.prepare(p.sqlca, "S1", "insert into emp values ( :id, 'A,B :C', :sal)");
		p.h.set(sql.declare(p.sqlca, "C1", "S1", null, p));
		p.id.set(7);
		p.sal.set("1");
		p.ind.set(0);
		// Only :id and :sal count as parameters, so the literal leaves them at positions 1 and 2.
		sql.setParam(p.h, p.id, 0, 1, p.ind, null, null);
		sql.setParam(p.h, p.sal, 0, 2, p.ind, null, null);
		sql.execute(p.sqlca, p.h);
		p.saw("insert", p.rows);
		p.selectInto(7);
		// the result set of a CALL is still open to fetch from
		sql.prepare(p.sqlca, "S2", "call table(x int = (2, 3))");
		p.h.set(sql.declare(p.sqlca, "C2", "S2", null, p));
		// The table function yields rows 2 and 3; only the first is fetched.
		sql.bindCol(p.h, p.id, 0, 1, p.ind, null);
		sql.open(p.sqlca, p.h);
		sql.fetchInto(p.sqlca, p.h, 1);
		p.saw("fetch", p.id);
		assertEquals(List.of("insert 0 1", "select 0 A,B :C 1.00 0", "fetch 0 2"), p.seen);
	}

	@Test
	void hostVariablesWithoutIndicator() {
		Program p = new Program();
		EsqlRuntime sql = p.sql;
		sql.connect(p.sqlca, "esqlnoind", "", "");
		sql.executeImmediate(p.sqlca, "create table emp(id int primary key, name char(10), sal decimal(7,2))");
		p.insert(4, "DEE", "4");
		// SELECT NAME INTO :name FROM EMP WHERE ID = :id, neither with an indicator
		p.h.set(sql.declareStmt(p.sqlca, null, "select name from emp where id = ?", null, p));
		// Passing null for the indicator binds the parameter and the column without one, and
		// SQLCODE stays 0.
		sql.setParam(p.h, p.id, 0, 1, null, null, null);
		sql.bindCol(p.h, p.name, 0, 1, null, null);
		sql.execute(p.sqlca, p.h);
		p.saw("select", p.name);
		assertEquals(List.of("insert 0 1", "select 0 DEE"), p.seen);
	}

	@Test
	void nullBlobIntoAnObjectItem() {
		Program p = new Program();
		EsqlRuntime sql = p.sql;
		sql.connect(p.sqlca, "esqlblob", "", "");
		sql.executeImmediate(p.sqlca, "create table doc(id int, data blob)");
		sql.executeImmediate(p.sqlca, "insert into doc values (1, null)");
		p.h.set(sql.declareStmt(p.sqlca, null, "select data from doc", null, p));
		// The object item sits at 357, past the statement handle, and IND reports the NULL blob as
		// -1.
		ObjectVar data = new ObjectVar(p.ws, 357, 8, null, null, "DATA", false);
		sql.bindCol(p.h, data, 0, 1, p.ind, null);
		sql.execute(p.sqlca, p.h);
		p.saw("select", p.ind);
		assertEquals(List.of("select 0 -1"), p.seen);
	}

	@Test
	void errorsGoToTheSqlca() {
		Program p = new Program();
		EsqlRuntime sql = p.sql;
		// No connect has run yet in this test, so this fails with SQLCODE 32003 and SQLSTATE
		// IN003.
		sql.executeImmediate(p.sqlca, "select 1");
		p.saw("no connection", p.sqlstate);
		sql.connect(p.sqlca, "esqlerr", "", "");
		sql.executeImmediate(p.sqlca, "create table t(x int)");
		sql.executeImmediate(p.sqlca, "select * from nosuch");
		p.saw("missing table", p.sqlstate);
		assertEquals(List.of("no connection 32003 IN003", "missing table 42102 42S02"), p.seen);
		// SQLERRMC holds the driver's message text; only its first 24 characters are compared.
		assertEquals("Table \"NOSUCH\" not found", p.sqlerrmc.toString().substring(0, 24));

		// DISCONNECT of one connection drops that connection's statements, not the current one's
		sql.connect(p.sqlca, "esqlside", "", "", "SIDE");
		sql.prepareQuery(p.sqlca, p.h, null, "select 41", "Q1");
		Object sideStatement = p.h.getId();
		sql.setConnection(p.sqlca, "DEFAULT");
		sql.disconnect(p.sqlca, "SIDE");
		sql.connect(p.sqlca, "esqlside", "", "", "SIDE");
		sql.prepareQuery(p.sqlca, p.h, null, "select 41", "Q1");
		// A different statement object under the same name Q1 shows that the first one was dropped
		// along with SIDE.
		assertNotSame(sideStatement, p.h.getId());
		sql.executeQuery(p.sqlca, p.h);
		// Column 1 of the query is read into id after executeQuery, giving 41.
		sql.getObject(p.h, p.id, 0, 1, p.ind, null);
		p.saw("query", p.id);
		sql.disconnect(p.sqlca);

		// The data source class is named in a property; its connect throws, and the failure lands
		// in the SQLCA instead of escaping.
		Config.setProperty("veltera.jdbc.datasource", FailingSource.class.getName());
		sql.connect(p.sqlca, "any", "", "", "DS");
		p.saw("data source", p.sqlstate);
		// Entries 0 and 1 were checked above, so only the two later steps are compared here.
		assertEquals(List.of("query 0 41", "data source 99999 XXXXX"), p.seen.subList(2, 4));
	}

	/** a value the driver refuses to bind fails the EXECUTE; the last value is not used again */
	@Test
	void aValueTheDriverRefusesFailsTheStatement() {
		Program p = new Program();
		EsqlRuntime sql = p.sql;
		sql.connect(p.sqlca, "esqlbind", "", "");
		sql.executeImmediate(p.sqlca, "create table t(x int)");
		sql.prepare(p.sqlca, "S1", "insert into t values ( :x )");
		p.h.set(sql.declare(p.sqlca, "C1", "S1", null, p));
		ObjectVar x = new ObjectVar(p.ws, 357, 8, null, null, "X", false);
		sql.setParam(p.h, x, 0, 1, null, null, null);
		// An Integer binds and inserts one row. A plain Object the driver cannot convert gives
		// SQLCODE 90026 and SQLERRD(3) 0, so the earlier value 1 is not inserted again.
		x.setId(1);
		sql.execute(p.sqlca, p.h);
		p.saw("insert", p.rows);
		x.setId(new Object());
		sql.execute(p.sqlca, p.h);
		p.saw("insert", p.rows);
		assertEquals(List.of("insert 0 1", "insert 90026 0"), p.seen);
	}
}
