/*
 * Bridges embedded-SQL statements from COBOL-style programs to JDBC, through one runtime instance
 * obtained with get(). A connection pool is shared by all threads; each thread gets its own
 * EsqlSqlca holding its current connection, named prepares, cursors and cached query statements.
 * Entry points such as connect, open, fetch and commit start with clearSqlca, which creates the
 * thread's state on first use and overlays the 320-byte SQLCA layout on the caller's sqlca
 * variable; on failure, fillSqlca copies the SQLException into SQLSTATE, message and SQLCODE.
 * Cursors run declare or declareStmt, then open, fetch or fetchInto, then closeCursor. Single-row
 * queries run prepareQuery, setParamQ, executeQuery, getObject and closePreparedStatement in that
 * order, because executeQuery swaps the handle's PreparedStatement for its ResultSet.
 */
package com.veltera.rts;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericLiteralAll;
import com.veltera.types.NumericVar;
import com.veltera.types.ObjectVar;
import com.veltera.types.PicX;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * EsqlRuntime class
 * This class is the ESQL runtime interface
 */
public class EsqlRuntime {

	public static final String rcsid = "$Id: EsqlRuntime.java 24859 2017-12-06 15:27:52Z devuser $ (C) Sample Corp";
	/**
	 * Return codes written to SQLCODE; SQL_NO_DATA_FOUND (100) is stored, after decodeErr, when a
	 * fetch reports -1 or a query yields no row.
	 */
	public static final int SQL_SUCCESS        = 0;
    public static final int SQL_NO_DATA_FOUND  = 100;
    public static final int SQL_ERROR          = -1;
    public static final int SQL_INVALID_HANDLE = -2;
    public static final int SQL_NULL_DATA      = -1;

    /**
     * Maps the ".jdbc.cursor.type" setting to a JDBC result-set type: 2 gives scroll-insensitive,
     * 3 gives scroll-sensitive, and any other value, including the default 1, gives forward-only.
     */
    public EsqlRuntime() {
        switch (Config.getProperty(".jdbc.cursor.type", CURS_FORWARD_ONLY)) {
        case CURS_SCROLL_INSENSITIVE:
            cursorType = ResultSet.TYPE_SCROLL_INSENSITIVE;
            break;
        case CURS_SCROLL_SENSITIVE:
            cursorType = ResultSet.TYPE_SCROLL_SENSITIVE;
            break;
        default:
            cursorType = ResultSet.TYPE_FORWARD_ONLY;
            break;
        }
        log = LoggerFactory.get(LoggerFactory.TR_ESQL);
    }
    
    /**
     * class for sqlca
     * 
     */
    class EsqlSqlca {
		/**
		 * Per-thread SQL state, stored in ThreadDependingData.sqlca by clearSqlca and reached
		 * through getSqlca(); none of it is shared between threads.
		 */
		EsqlSqlca() {
			super();
		}
		
		/**
		 * Single host-variable binder reused by getObject and setParamQ, which rebind it with
		 * setHostVar on each call after the first.
		 */
		EsqlHostVar hv = null;
		/**
		 * Suffix added to connection ids to form pool keys: empty for the first thread or when
		 * per-thread connections are off, "_TH<n>" otherwise.
		 */
		String strNumTdd = "";
		/**
		 * Sequence number of this thread's state, taken from the runtime counter when clearSqlca
		 * first runs on the thread.
		 */
		int numTdd = 0;
		/**
		 * Prepares keyed either by their String name (prepareFactory) or by the ObjectVar handle
		 * that prepare and free use.
		 */
		Hashtable allPrepares = new Hashtable();
		/**
		 * Links an ObjectVar prepare handle to the named cursor declared over it, so closeCursor
		 * and free can find and drop that cursor.
		 */
		Hashtable allCursHndl = new Hashtable();
		/**
		 * Cached query statements keyed "<connection name>--<query name>"; the disconnect methods
		 * drop the entries whose prefix matches the closed connection.
		 */
		Hashtable allSelect = new Hashtable();
		/**
		 * Error-code remapping table from Config.getSqlDecode(), read by decodeErr.
		 */
		Hashtable	errDecode;
		/**
		 * Current connection and its id; new threads start from the runtime's defConn and defName.
		 */
		Connection	currConn;
		String		currName;
		
		/**
		 * Named cursors, searched linearly with EsqlCursor.is(name, owner).
		 */
		Vector allCursors = new Vector();
		/**
		 * Root of the 320-byte SQLCA area, built without its own buffer; link() in clearSqlca and
		 * fillSqlca attaches the caller's variable. Layout by offset: SQLCAID 0, SQLCABC 8,
		 * SQLCODE 12, SQLERRML 16, SQLERRMC 18, SQLERRP 272, SQLERRD 280, SQLWARN 304, SQLSTATE
		 * 312, SQLEXT 317.
		 */
		PicX	SQLCA				/*320*/ = Factory.getVarAlphanum(     (byte [])null,    0, 320, 
    			false, null, null, null, "SQLCA", false, false);
		PicX	SQLCAID				/*8*/ = Factory.getVarAlphanum(        SQLCA,    0, 8, 
			false, null, null, null, "SQLCAID", false, false);
		NumericVar	SQLCABC		/*9(8)*/= Factory.getVarNativeBinary(SQLCA,    8, 4, false, null, null, null, "SQLCABC", false,	   9, 0, true, false, false);
		NumericVar	SQLCODE		/*9(8)*/= Factory.getVarNativeBinary(SQLCA,   12, 4, false, null, null, null, "SQLCODE", false,	   9, 0, true, false, false);
		NumericVar	SQLERRML	/*9(4)*/= Factory.getVarNativeBinary(SQLCA,   16, 2, false, null, null, null, "SQLERRML", false, 	   4, 0, true, false, false);
		PicX	SQLERRMC			/*254*/ = Factory.getVarAlphanum(      SQLCA,   18, 254, false, null, null, null, "SQLERRMC", false, false);
		PicX	SQLERRP				/*8*/ = Factory.getVarAlphanum(        SQLCA,  272, 8, false, null, null, null, "SQLERRP", false, false);
		/**
		 * Array of six 4-byte binary entries filling bytes 280 to 303; it is indexed from 1, and
		 * execute stores the affected row count in entry 3.
		 */
		NumericVar	SQLERRD	/*9(8)*/ = Factory.getVarNativeBinary(SQLCA,  280, 4, false, null, new int[]{4}, 
				new int[]{6}, "SQLERRD", false, 9, 0, true, false, false);
		/**
		 * Eight one-byte warning flags; fillSqlca sets flag 0 to "W" for any warning, and flag 1
		 * when the SQLSTATE ends in '4'.
		 */
		PicX SQLWARN			/*8*/ = Factory.getVarAlphanum(       SQLCA,  304, 8, false, null, null, null, "SQLWARN", false, false);
		PicX SQLWARN0			/*1*/ = Factory.getVarAlphanum(       SQLWARN,  304, 1, false, null, null, null, "SQLWARN0", false, false);
		PicX SQLWARN1			/*1*/ = Factory.getVarAlphanum(       SQLWARN,  305, 1, false, null, null, null, "SQLWARN1", false, false);
		PicX SQLWARN2			/*1*/ = Factory.getVarAlphanum(       SQLWARN,  306, 1, false, null, null, null, "SQLWARN2", false, false);
		PicX SQLWARN3			/*1*/ = Factory.getVarAlphanum(       SQLWARN,  307, 1, false, null, null, null, "SQLWARN3", false, false);
		PicX SQLWARN4			/*1*/ = Factory.getVarAlphanum(       SQLWARN,  308, 1, false, null, null, null, "SQLWARN4", false, false);
		PicX SQLWARN5			/*1*/ = Factory.getVarAlphanum(       SQLWARN,  309, 1, false, null, null, null, "SQLWARN5", false, false);
		PicX SQLWARN6			/*1*/ = Factory.getVarAlphanum(       SQLWARN,  310, 1, false, null, null, null, "SQLWARN6", false, false);
		PicX SQLWARN7			/*1*/ = Factory.getVarAlphanum(       SQLWARN,  311, 1, false, null, null, null, "SQLWARN7", false, false);
		PicX	SQLSTATE		/*5*/ = Factory.getVarAlphanum(         SQLCA,  312, 5, false, null, null, null, "SQLSTATE", false, false);
		/**
		 * Last three bytes of the area, a packed numeric field; nothing in this class writes it.
		 */
		NumericVar	SQLEXT		/*999*/ = Factory.getVarPackedAcu( SQLCA, 317, 3, false, null, null, null, "SQLEXT", false, 5, 0, true, false, false);
    }
    
    /**
     * Zero literal that execute compares SQLCODE against before applying the null-column code.
     */
    static final NumericLiteralAll ZERO	= Factory.getAllNumLiteral(0L,1,0,false);

    /**
     * Each ESQL_ code is also the row of allErrors that esqlError reads, so the two lists must
     * stay aligned.
     */
    public final static int ESQL_SUCCESS              = 0;

    public final static int ESQL_DUPLICATE_PREPARE    = 1;
    public final static int ESQL_ALREADY_CONNECTED    = 2;
    public final static int ESQL_INVALID_SEQUENCE     = 3;
    public final static int ESQL_INVALID_PARAMETER    = 4;
    public final static int ESQL_CURSOR_NOT_DECLARED  = 5;
    public final static int ESQL_INVALID_HANDLE       = 6;
    public final static int ESQL_NOT_SUPPORTED        = 7;
    public final static int ESQL_INVALID_DRIVER       = 8;
    public final static int ESQL_INVALID_DATASOURCE   = 9;
    public final static int ESQL_INTERNAL_ERROR       = 10;

    public final static int ESQL_CONN_EXCEPTION       = 11;
    public final static int ESQL_CONN_UNABLE          = 12;
    public final static int ESQL_CONN_NAME_IN_USE     = 13;
    public final static int ESQL_CONN_NOT_FOUND       = 14;
    public final static int ESQL_CONN_REJECTED        = 15;
    public final static int ESQL_CONN_FAILURE         = 16;
    public final static int ESQL_CONN_TRANS_UNKNOWN   = 17;
    public final static int ESQL_DATA_TRUNCATION      = 18;
    public final static int ESQL_JDBC                 = 19;

    /**
     * Rows of {SQLSTATE, message prefix}. esqlError uses the final row, index 19 (ESQL_JDBC), for
     * any code with no row of its own.
     */
    public final static String [][] allErrors = {
	{ "00000", ""                               },
	{ "IN001", "Duplicate PREPARE name "        },
	{ "IN002", "Already connected "             },
	{ "IN003", "Invalid sequence "              },
	{ "IN004", "Invalid paramater "             },
	{ "IN005", "Cursor not declared "           },
	{ "IN006", "Invalid handle "                },
	{ "IN007", "Not supported call "            },
	{ "IN008", "Invalid JDBC driver "           },
	{ "IN009", "Invalid data source "           },
	{ "IN999", "Internal error "                },
	{ "08000", "Connection exception "          },
	{ "08001", "Unable to establish connection " },
	{ "08002", "Connection name in use "        },
	{ "08003", "Connection does not exist "     },
	{ "08004", "Server rejected the connection "},
	{ "08006", "Connection failure "            },
	{ "08007", "Transaction resolution unknown "},
	{ "01004", "String data, right truncation " },
	{ "00000", ""                               }
    };

    public static final int CURS_INCR                 = 10;

    /**
     * Values accepted by the ".jdbc.cursor.type" setting, read in the constructor.
     */
    public static final int CURS_FORWARD_ONLY         = 1;
    public static final int CURS_SCROLL_INSENSITIVE   = 2;
    public static final int CURS_SCROLL_SENSITIVE     = 3;

    /**
     * Marker meaning "no explicit holdability"; getStatement then uses the JDBC calls that take no
     * holdability argument.
     */
    public static final int DEFAULT_HOLD              = 0;
    
    /**
     * Connection and id set by connect or setConnection on an unsuffixed thread; clearSqlca copies
     * them into each new thread's state.
     */
    private Connection defConn;
    private String defName;
	
    /**
     * Open connections of all threads, keyed by upper-case id plus the thread suffix, such as
     * "DEFAULT" or "DB1_TH3".
     */
    private Hashtable connectionPool = new Hashtable();
    
    /**
     * Counts thread states created so far; the first thread gets 1, and only later ones can
     * receive a "_TH" suffix.
     */
    private int	numTdd = 0;

    /**
     * JDBC result-set type passed to every cursor and prepare this instance creates.
     */
    private final int cursorType;

    private final Logger log;

    /**
     * Result-set concurrency from ".jdbc.cursor.concurrency", defaulting to read-only;
     * getStatement overrides it for updatable statements.
     */
    private static final int concurrency;

    /**
     * When ".esql.warnings" is true, driver warnings are copied into the SQLCA and a warning's own
     * error code becomes SQLCODE; otherwise SQLCODE stays at success.
     */
    private static final boolean warnings;

	// -1 when SQLCODE must be negative, 1 otherwise
	private static final int errorFact;

    /**
     * Shared warning with state "01004" and vendor code 1004; fillSqlca reports it for a truncated
     * fetch when the driver gave no warning of its own.
     */
    private static final SQLWarning dataTruncation = new SQLWarning(
	    allErrors[ESQL_DATA_TRUNCATION][1], 
	    allErrors[ESQL_DATA_TRUNCATION][0], 
	    1004);

    static {
        VelteraSystem.setLoaded(EsqlRuntime.class);

        // Settings that apply to every instance are read once, when the class loads. errorFact is
        // -1 when ".esql.error.negative" is true, so driver error codes are stored negated.
        concurrency = Config.getProperty(
                ".jdbc.cursor.concurrency", 
                ResultSet.CONCUR_READ_ONLY);
		errorFact = (Config.getProperty(".esql.error.negative", false)) ? -1 : 1;
        warnings = Config.getProperty(".esql.warnings", false);
    }

    /**
     * Created on first use and stored in VelteraSystem, so later calls return the same instance.
     */
    public static EsqlRuntime get() {
        // Lookup and creation are separate steps, so the first call on a context stores a fresh
        // runtime and later calls return that one.
        EsqlRuntime result = (EsqlRuntime)VelteraSystem.get(EsqlRuntime.class);
        if (result == null) {
        	VelteraSystem.set(EsqlRuntime.class, result = new EsqlRuntime());
        }
        return result;
    }

    /**
     * Run-end cleanup for thread t's runtime: every pooled connection is closed, and each may
     * first be committed or rolled back. SQLExceptions from commit, rollback, close and logging
     * are swallowed, so one failing connection does not stop the others from being closed.
     */
    public static void stopRun(Thread t) {
    	EsqlRuntime er = (EsqlRuntime)VelteraSystem.getIfExists(EsqlRuntime.class, t);
        if (er != null && er.connectionPool != null) {
        	Logger log = er.log;
        	// "commit" or "rollback", in any case, selects that action; any other value, or none,
        	// closes the connection without ending its transaction.
        	String onStopRun = Config.getProperty(".jdbc.on_stop_run", null);
            Enumeration en = er.connectionPool.elements();
            while(en.hasMoreElements()) {
                Connection conn = (Connection) en.nextElement();
            	if (onStopRun != null) {
            		if (onStopRun.equalsIgnoreCase("commit")) {
                    	try {
	    					conn.commit();
	    					if (log != null) {
	    						log.info("EsqlRuntime: STOP RUN commit  connection ["+
										conn +
										((EsqlSqlca)Factory.getCurrent().getTdd().sqlca).strNumTdd +
										"] driver [" + conn.getMetaData().getDriverName() + "] user name [" +
										conn.getMetaData().getUserName() + "]");
	    					}
    					} catch (SQLException e) {}
            		}
            		else if (onStopRun.equalsIgnoreCase("rollback")) {
                    	try {
	    					conn.rollback();
	    					if (log != null) { 
	    						log.info("EsqlRuntime: STOP RUN rollback  connection ["+
										conn +
										((EsqlSqlca)Factory.getCurrent().getTdd().sqlca).strNumTdd +
										"] driver [" + conn.getMetaData().getDriverName() + "] user name [" +
										conn.getMetaData().getUserName() + "]");
	    					}
    					} catch (SQLException e) {}
            		}
            	}
            	// The close runs for every connection, whatever the on-stop-run setting is.
            	try {
            		if (log != null) {
            			log.info("EsqlRuntime: STOP RUN close  connection ["+
								conn +
								((EsqlSqlca)Factory.getCurrent().getTdd().sqlca).strNumTdd +
								"] driver [" + conn.getMetaData().getDriverName() + "] user name [" +
								conn.getMetaData().getUserName() + "]");
            		}
					conn.close();
				} catch (SQLException e) {
				}
            }
        }
    }
    
    /**
     * Same as the five-argument form with updt false, so the read-only or configured concurrency
     * is used.
     */
    public static PreparedStatement getStatement(
            Connection con,
            String query,
            int type,
            int holdability) throws SQLException  {
    	return getStatement(con, query, type, holdability, false);
    }
    
    public static PreparedStatement getStatement(
            Connection con,
            String query,
            int type,
            int holdability,
            boolean updt) throws SQLException {
        PreparedStatement stmt;
		// A query starting with '{' is a JDBC call escape and is prepared as a CallableStatement;
		// the query must contain a non-blank character or charAt(0) throws.
		if (query.trim().charAt(0) == '{') {
            // Call statements take type and concurrency only when the type is not forward-only,
            // and take all three plus holdability only when holdability is not DEFAULT_HOLD; the
            // updt flag has no effect on them.
            if (holdability != DEFAULT_HOLD) {
                stmt = con.prepareCall(query, type, concurrency, holdability);
            } else if (type != ResultSet.TYPE_FORWARD_ONLY) {
                stmt = con.prepareCall(query, type, concurrency);
            } else {
                stmt = con.prepareCall(query);
            }
		} else {
            // Updatable statements use CONCUR_UPDATABLE in place of the configured concurrency,
            // for example when declareStmt is called with updt true.
            int intConc = concurrency;
            if (updt) {
            	intConc = ResultSet.CONCUR_UPDATABLE; 
            }
			if (holdability != DEFAULT_HOLD) {
				stmt = con.prepareStatement (query, type, intConc, holdability);
			} else {
				stmt = con.prepareStatement(query, type, intConc);
			}
		}

        return stmt;
    }
    
    /**
     * Returns the instance stored in VelteraSystem, or null when get() has not yet created one,
     * and leaves it in place.
     */
    public static Object remove() {
        return VelteraSystem.get(EsqlRuntime.class);
    }

    /**
     * Prefix test after trimming and upper-casing, so " update t" and "DELETE FROM t" both match.
     */
    public static boolean isDeleteUpdate(String query) {
		return query.trim().toUpperCase().startsWith("DELETE") ||
			  query.trim().toUpperCase().startsWith("UPDATE");
    }
    
	/**
	 * Reports whether any '?' appears, including one inside a quoted literal.
	 */
	public static boolean hasParameters(String query) {
		char [] ca = query.toCharArray();
		for (int i = 0; i < ca.length; i++) {
			if (ca[i] == '?') {
				return true;
			}
		}
		return false;
	}

	/**
     * EsqlPrepare factory.
     * 
     * @param prepName	prepared name
     * @param type	ResultSet type 
     * @param holdability ResultSet holdability 
     * @return the prepared statement holder
     */
    public EsqlPrepare prepareFactory(String prepName, int type, int holdability) {
        EsqlPrepare result;

        // A named prepare is cached in the thread's allPrepares and reused by later calls with the
        // same name, so its first type and holdability stay in force. A null name gives a fresh
        // object that is not cached.
        if (prepName != null) {
            if ((result = (EsqlPrepare) getSqlca().allPrepares.get(prepName)) == null) {
                result = new EsqlPrepare(prepName, type, holdability);
                getSqlca().allPrepares.put(prepName, result);
            }
        } else {
            result = new EsqlPrepare(prepName, type, holdability);
        }
        return result;
    }
    
    /**
     * EsqlCursor factory.
     * 
     * @param curName	cursor name
     * @param own	owner object
     * @return the cursor
     */
    public synchronized EsqlCursor cursorFactory(String curName, Object own) {
        EsqlCursor result = null;

        // Returns the existing cursor whose name and owner match, or appends a new one; an unnamed
        // cursor is not recorded and so cannot be found again by name.
        if (curName != null) {
			int end = getSqlca().allCursors.size(); 
        	for (int i = 0; i < end; i++) {
        		if ((result = (EsqlCursor) getSqlca().allCursors.get(i)).is(curName, own)) {
        			return result;
        		}
        	}
            getSqlca().allCursors.addElement(result = new EsqlCursor(curName, cursorType, own));
        } else {
            result = new EsqlCursor(curName, cursorType, own);
        }
        return result;
    }

   /**
     * Raise an Esql exception
     */
    static void esqlError(int nativeError, String desc) throws SQLException {
        int i;
        // The loop stops at nativeError, or at 19 when no row matches. For example,
        // ESQL_CONN_NOT_FOUND (14) with desc "X" raises message "Connection does not exist X",
        // state "08003", vendor code 32014.
        for (i = 0; i < ESQL_JDBC && i != nativeError; i++);

        throw new SQLException(allErrors[i][1] + desc, 
                               allErrors[i][0], 
                               32000 + nativeError);
    }

	/**
	 * Clear sqlca area
	 */
	private void clearSqlca(CobolVar sqlca) {
		// On the thread's first SQL call this creates its state, takes the next thread number, and
		// starts from the default connection, so later calls on the thread can rely on getSqlca()
		// being non-null.
		ThreadDependingData tdd = Factory.getCurrent().getTdd();
		if (tdd.sqlca == null) {
			tdd.sqlca = new EsqlSqlca();
			++numTdd;
			((EsqlSqlca)tdd.sqlca).errDecode = Config.getSqlDecode();
			((EsqlSqlca)tdd.sqlca).numTdd = numTdd;
			((EsqlSqlca)tdd.sqlca).currName = defName;
			((EsqlSqlca)tdd.sqlca).currConn = defConn;
			if (log != null) {
				log.info("EsqlRuntime NEW THREAD: ["+
						tdd +
						"] strNumTdd [" + numTdd + "]");
			}
		}

		// The overlay is linked to the caller's variable before the reset, so the blanks and zeros
		// land in the program's own SQLCA.
		getSqlca().SQLCA.link(sqlca);
		
		getSqlca().SQLCAID.set("SQLCA   ");
		getSqlca().SQLWARN.set("        ");
		// Stores the byte length of the whole area, which is 320 for the layout above.
		getSqlca().SQLCABC.set(getSqlca().SQLCA.getLength());
		// Success goes through decodeErr too, so a remapping table entry for "0" changes the value
		// that counts as success.
		getSqlca().SQLCODE.set(decodeErr(SQL_SUCCESS));
		getSqlca().SQLSTATE.set("     ");
		getSqlca().SQLERRML.set(0);
		getSqlca().SQLERRMC.set("");
		// SQLERRD is indexed from 1, so this clears entries 1 to 6.
		for (int i = 1; i <= 6; i++) {
			getSqlca().SQLERRD.at(new int[]{i}).set(0);
		}
	}

	/**
	 * Fill sqlca area by the given exception
	 */
	void fillSqlca(SQLException sqlex, CobolVar sqlca) {
		// A null exception leaves the SQLCA untouched; this is how calls that pass getWarnings()
		// results behave when the driver reports none.
		if (sqlex == null) {
			return;
		}
		String state = sqlex.getSQLState();
		
		// A driver that gives no SQLSTATE is reported with the literal state "XXXXX".
		if (state == null) {
			state = "XXXXX";
		}

		// The overlay is relinked because the rsUpdate methods can call this without an earlier
		// clearSqlca.
		getSqlca().SQLCA.link(sqlca);

		getSqlca().SQLSTATE.set(state);
		// An exception without a message leaves the message empty.
		String msg = sqlex.getMessage() != null ? sqlex.getMessage() : "";
		getSqlca().SQLERRMC.set(msg);
		getSqlca().SQLERRML.set(msg.length());

		// A warning does not mark the statement as failed: SQLCODE stays at decoded success unless
		// warnings are enabled, in which case it is the warning's error code, for example 1004 for
		// dataTruncation.
		if (sqlex instanceof SQLWarning) {
			if (warnings) {
				getSqlca().SQLCODE.set(decodeErr(sqlex.getErrorCode()));
			} else {
				getSqlca().SQLCODE.set(decodeErr(SQL_SUCCESS));
			}
			getSqlca().SQLWARN0.set("W");
			// Expects a state of at least five characters; for "01004" the fifth character is '4',
			// which sets the truncation flag.
			if (state.charAt(4) == '4') {
				getSqlca().SQLWARN1.set("W");
			}
		} else {
			int errCode = sqlex.getErrorCode();

			// Error code 0 is replaced by 99999 before the sign is applied. With
			// ".esql.error.negative" set, a vendor code of 32014 becomes -32014, and a code of 0
			// becomes -99999, before decodeErr.
			errCode = errorFact * ((errCode == 0) ? 99999 : errCode);

			getSqlca().SQLCODE.set(decodeErr(errCode));
		}
	}

	/**
	 * Fill sqlca area by the fetch return code status
	 */
	void fillSqlca(int fetchRc, CobolVar sqlca, EsqlCursor ec) {
	    // Maps an EsqlCursor.fetch result code to SQLCA content: 0 is a row, 1 is a row with
	    // truncation, and -1 is no data. Cursor warnings are consulted only when warnings are
	    // enabled and a cursor is given.
	    SQLWarning warn = (warnings && ec != null) ? ec.getWarnings() : null;

		switch(fetchRc) {
		// Java matches case labels whatever their order, so 0, 1 and -1 never reach this branch.
		// Any other code is accepted only when it equals ".esql.value_too_many_rows" and is then
		// written, decoded, as SQLCODE; everything else raises VelteraRuntimeException 3.
		default:
			if (Config.getProperty(".esql.value_too_many_rows", 0) == fetchRc) {
				getSqlca().SQLCA.link(sqlca);
				getSqlca().SQLCODE.set(decodeErr(fetchRc));
			} else {
				throw new VelteraRuntimeException(3,
						"fillSqlca I");
			}
			break;
		case 0:
			if (warn != null) {
				fillSqlca(warn, sqlca);
			}
			break;
		// A truncated row reports the driver's warning if there is one; otherwise it reports
		// dataTruncation, which sets flags 0 and 1 and SQLSTATE "01004".
		case 1:
			getSqlca().SQLCA.link(sqlca);
			if (warn != null) {
				fillSqlca(warn, sqlca);
			} else {
				fillSqlca(dataTruncation, sqlca);
			}
			break;
		// End of data sets SQLCODE to the decoded 100; callers may then replace it with the
		// configured no-data code.
		case -1:
			getSqlca().SQLCA.link(sqlca);
			getSqlca().SQLCODE.set(decodeErr(SQL_NO_DATA_FOUND));
			break;
		}
    }

	/**
	 * SQL interpreter interface:
	 * connect to a database with default name
	 */
    public boolean connect(
	    CobolVar sqlca,
	    String dsn,
	    String usr,
	    String pwd) {
    	return connect(sqlca, dsn, usr, pwd, "DEFAULT");
    }

	/**
	 * SQL interpreter interface:
	 * connect to a database
	 */
    public synchronized boolean connect(
	    CobolVar sqlca,
	    String dsn,
	    String usr,
	    String pwd,
		String id) {

		clearSqlca(sqlca);
		try {
			// When per-thread connections are enabled, threads after the first use suffixed pool
			// keys: thread 3 connecting as "db1" is stored under "DB1_TH3".
			if ((getSqlca().numTdd > 1) && Config.getProperty (".jdbc.thread_connection", false)) {
				getSqlca().strNumTdd = "_TH" + getSqlca().numTdd;
			} else {
				getSqlca().strNumTdd = "";
			}
			// A second connect with the same id on the same thread fails with state "IN002" and
			// leaves the existing connection in place.
			if (connectionPool.get(id.toUpperCase()+getSqlca().strNumTdd) != null) {
				esqlError(ESQL_ALREADY_CONNECTED, "");
			}

			if (log != null) {
				log.info("EsqlRuntime: CONNECT id [" +
						id +
						getSqlca().strNumTdd + "]");
			}
			MyDataSource mds;
			String ds = Config.getProperty(".jdbc.datasource", null);
			boolean ac = Config.getProperty(".jdbc.autocommit", true);
			int idx;
			// When no password is given, a user of the form "app/pw1" is split into user "app" and
			// password "pw1"; a leading '/' (index 0) is not split.
			if ((pwd == null || pwd.length() == 0) &&
					usr != null && (idx = usr.indexOf('/')) > 0) {
				pwd = usr.substring(idx + 1, usr.length());
				usr = usr.substring(0, idx);
			}
			Connection conn;
			// A configured data-source class is created by reflection and must implement
			// MyDataSource. A failure to load, create or cast it raises "IN009" naming the class,
			// so the null assignments after esqlError are not reached.
			if (ds != null) {
				try {
					mds = (MyDataSource)Class.forName(ds).newInstance();
				} catch (ClassNotFoundException ex) {
					esqlError(ESQL_INVALID_DATASOURCE, ds);
					mds = null;
				} catch (InstantiationException ex) {
					esqlError(ESQL_INVALID_DATASOURCE, ds);
					mds = null;
				} catch (IllegalAccessException ex) {
					esqlError(ESQL_INVALID_DATASOURCE, ds);
					mds = null;
				} catch (ClassCastException ex) {
					esqlError(ESQL_INVALID_DATASOURCE, ds);
					mds = null;
				}
				conn = mds.connect(dsn, usr, pwd);
			} else {
				// Without a data source, the URL is ".jdbc.url" followed by dsn. For ids other
				// than DEFAULT, ".jdbc.driver.<id>" and ".jdbc.url.<id>" (id lower-cased and
				// trimmed) override the general driver and URL.
				String driver = Config.getProperty(".jdbc.driver", "jdbc.odbc.JdbcOdbcDriver");
				String url =  Config.getProperty(".jdbc.url", "jdbc:odbc:");
				if (!id.equalsIgnoreCase ("DEFAULT")) {
					driver = Config.getProperty(".jdbc.driver." + id.toLowerCase().trim(), driver);
					url =  Config.getProperty(".jdbc.url." + id.toLowerCase().trim(), url);
				}
				try {
					Class.forName(driver);
				} catch (ClassNotFoundException ex) {
					esqlError(ESQL_INVALID_DRIVER, driver);
				}
				// The login timeout is set globally on DriverManager; a value that is not a number
				// throws NumberFormatException out of connect.
				String loginTimeout = Config.getProperty(".jdbc.connection.login.timeout", null);
				if (loginTimeout != null) {
					DriverManager.setLoginTimeout(Integer.parseInt(loginTimeout));
				}
				// When a user or password is present it is passed directly, and ".jdbc.options" is
				// used only for connections without credentials.
				if ((usr != null && usr.length() != 0) || (pwd != null && pwd.length() != 0)) {
					conn = DriverManager.getConnection(url + dsn, usr, pwd);
				} else {
					String options = Config.getProperty(".jdbc.options", null);
					if (options == null) {
						conn = DriverManager.getConnection(url + dsn);
					} else {
						// Options are comma-separated key=value pairs; "a=1,b,c=x=y" yields a=1
						// and c="x=y", and b is skipped.
						StringTokenizer st = new StringTokenizer(options,",");
						Properties prop = new Properties();
						while (st.hasMoreElements()) {
							String key = st.nextToken();
							int offs;
							if ((offs = key.indexOf('=')) > 0 ) {
								String value = key.substring(offs+1);
								key = key.substring(0,offs);
								prop.setProperty(key,value);
							} // else option without value: just ignore
						}
						conn = DriverManager.getConnection(url + dsn, prop);
					}
				}
			}
			// A null from the data source or driver is reported as "IN012" with the dsn.
			if (conn == null) {
				esqlError(ESQL_CONN_UNABLE, dsn);
			}
			try {
				conn.setAutoCommit(ac);
				getSqlca().currConn = conn;
			} catch (SQLException e) {
			}
			getSqlca().currName = id;
			// Only an unsuffixed connect updates the runtime defaults that seed threads created
			// later.
			if (getSqlca().strNumTdd.equals("")) {
				defName = id;
				defConn = conn;
			}
			connectionPool.put(
					id.toUpperCase()+getSqlca().strNumTdd,
					conn);

			if (log != null) {
				log.info("EsqlRuntime: CONNECT  connection [" +
						conn +
						"] connection ID [" +
						id +
						"] strNumTdd [" + getSqlca().strNumTdd + "] driver [" +
						conn.getMetaData().getDriverName() + "] user name [" +
						conn.getMetaData().getUserName() + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}

			return true;
		} catch (SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: CONNECT  exception [" +
						ex +
						"] connection ID [" + id + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		} 

    }

	/**
	 * With no arguments the disconnect closes every pooled connection.
	 */
	public boolean disconnect(CobolVar sqlca) {
		return disconnect(sqlca, true);
	}

	/**
	 * SQL interpreter interface:
	 * disconnect from all databases or from the current one
	 */
	public synchronized boolean disconnect(CobolVar sqlca, boolean all) {
		boolean result = true;

		clearSqlca(sqlca);

		try {
			// Closes the connections of every thread, since the pool is shared, but clears only
			// this thread's cached query statements and current connection. An empty pool is
			// reported as "IN014".
			if (all) {
				if (connectionPool.isEmpty()) {
					esqlError(ESQL_CONN_NOT_FOUND, "");
				}
				Enumeration en;
				en = connectionPool.elements();
				while(en.hasMoreElements()) {
					((Connection) en.nextElement()).close();
				}
				connectionPool.clear();
				getSqlca().allSelect.clear();
				getSqlca().currConn = null;
				getSqlca().currName = null;
			} else {
				// Closes only the thread's current connection, removes its pool entry, and drops
				// the cached queries whose key starts with that connection's name.
				if (getCConn() == null) {
					esqlError(ESQL_CONN_NOT_FOUND, "");
				}
				if (log != null && getCConn() != null) {
					log.info("EsqlRuntime: DISCONNECT  current  connection [" +
							getCName()+getSqlca().strNumTdd +
							"] driver [" +
							getCConn().getMetaData().getDriverName() +
							"] user name [" + getCConn().getMetaData().getUserName() + "]");
				} else if (log != null) {
					log.info("EsqlRuntime: DISCONNECT  current  connection null ");
				}
				getCConn().close();

				connectionPool.remove(getCName().toUpperCase()+getSqlca().strNumTdd);

				Enumeration en = getSqlca().allSelect.keys();
				while (en.hasMoreElements()) {
					String sel = (String)en.nextElement();
					if (sel.startsWith(getCName().trim() + "--")) {
						getSqlca().allSelect.remove(sel);
					}
				}
				getSqlca().currConn = null;
				getSqlca().currName = null;
			}
			if (log != null && all) {
				log.info("EsqlRuntime: DISCONNECT ALL, SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
		} catch (SQLException ex) {
			fillSqlca(ex, sqlca);
			result = false;
			if (log != null && all)  {
				log.info("EsqlRuntime: DISCONNECT ALL, exception [" +
						ex +
						"]");
			} else if (log != null && getCConn() != null) {
				log.info("EsqlRuntime: DISCONNECT  current, exception [" +
						ex +
						"]");
			}
		}

		return result;
    }

	/**
	 * SQL interpreter interface:
	 * disconnect from a specific named database
	 */
    public synchronized boolean disconnect(CobolVar sqlca, String id) {
		boolean result = true;
		clearSqlca(sqlca);
		// The id is looked up with the thread's suffix as it stands, so a thread must close its
		// own connection under the id it connected with.
		Connection conn = (Connection) connectionPool.get(id.toUpperCase()+getSqlca().strNumTdd);
		try {
			if (conn == null) {
				esqlError(ESQL_CONN_NOT_FOUND, id);
			}
			if (log != null && conn != null) {
				log.info("EsqlRuntime: DISCONNECT  id [" +
						id +
						"] connection [" +
						conn +
						"] strNumTdd ["+getSqlca().strNumTdd + "] driver [" +
						conn.getMetaData().getDriverName() + "] user name [" +
						conn.getMetaData().getUserName() + "]");
			} else if (log != null) {
				log.info("EsqlRuntime: DISCONNECT  id [" +
						id +
						"] connection NULL");
			}
			conn.close();
			connectionPool.remove(id.toUpperCase()+getSqlca().strNumTdd);
			Enumeration en = getSqlca().allSelect.keys();
			while (en.hasMoreElements()) {
				String sel = (String)en.nextElement();
				// The statements dropped are those of the connection named id, not the current one.
				if (sel.toUpperCase().startsWith(id.trim().toUpperCase() + "--")) {
					getSqlca().allSelect.remove(sel);
				}
			}
			// When the closed connection was current, the thread falls back to its DEFAULT
			// connection if one is pooled, and otherwise has no current connection.
			if (conn == getCConn()) {
				if ((getSqlca().currConn = (Connection) connectionPool.get("DEFAULT"+getSqlca().strNumTdd)) == null) {
					getSqlca().currName = null;
				} else {
					getSqlca().currName = "DEFAULT";
				}
			}
		} catch (SQLException ex) {
			fillSqlca(ex, sqlca);
			result = false;
			if (log != null) {
				log.info("EsqlRuntime: DISCONNECT  id [" +
						id +
						"] exception [" +
						ex +
						"]");
			}
		}
		return result;
    }
	
	/**
	 * SQL interpreter interface:
	 * set connection
	 */
    public synchronized boolean setConnection(CobolVar sqlca, String id) {
		boolean result = true;

		clearSqlca(sqlca);
		// The suffix is recomputed here as in connect, so the lookup uses the same key that
		// connect stored.
		if ((getSqlca().numTdd > 1) && Config.getProperty (".jdbc.thread_connection", false)) {
			getSqlca().strNumTdd = "_TH" + getSqlca().numTdd;
		} else {
			getSqlca().strNumTdd = "";
		}
		Connection conn = (Connection) connectionPool.get(id.toUpperCase()+getSqlca().strNumTdd);
		try {
			if (conn == null) {
				esqlError(ESQL_CONN_NOT_FOUND, id);
				if (log != null) {
					log.info("EsqlRuntime: SET CONNECT id [" +
							id +
							getSqlca().strNumTdd + "] not found");
				}
			} else if (conn != getCConn()) {
				getSqlca().currConn = conn;
				getSqlca().currName = id;
				if (getSqlca().strNumTdd.equals("")) {
					defConn = conn;
					defName = id;
				}
				if (log != null && conn != null) {
					log.info("EsqlRuntime: SET CONNECT  id [" +
							id +
							getSqlca().strNumTdd + "] connection [" +
							conn +
							getSqlca().strNumTdd + "] driver [" +
							conn.getMetaData().getDriverName() + "] user name [" +
							conn.getMetaData().getUserName() + "]");
				}
			}
		} catch (SQLException ex) {
			fillSqlca(ex, sqlca);
			result = false;
			if (log != null) {
				log.info("EsqlRuntime: SET CONNECT id [" +
						id +
						getSqlca().strNumTdd + "] exception [" +
						ex +
						"]");
			}
		}
		return result;
    }
	
    /**
     * Only the Strings "1" (hold over commit) and "2" (close at commit) are recognised; null or
     * any other value, including a non-String object, gives DEFAULT_HOLD.
     */
    private int getHoldability(Object isHold) {
		int	result = DEFAULT_HOLD;

		if (isHold != null) {
			if ("1".equals(isHold)) {
				result = ResultSet.HOLD_CURSORS_OVER_COMMIT;
			} else if ("2".equals(isHold)) {
				result = ResultSet.CLOSE_CURSORS_AT_COMMIT;
			}
		}
		return result;
    }

    /**
     * Declare statement
     */
    public int declareStmt(CobolVar sqlca, String curName, String query,
    					Object isHold, Object own) {
    	return declareStmt(sqlca, curName, query, isHold, own, false);
    }
    
    /**
     * Declares a cursor over literal SQL, reusing the cursor of the same name and owner if one
     * exists, and returns its handle. When updt is true, setUpdatable is called on the cursor.
     */
    public synchronized int declareStmt(CobolVar sqlca, String curName, String query,
						Object isHold, Object own, boolean updt) {
		clearSqlca(sqlca);
		EsqlCursor ec;
		
		ec = cursorFactory(curName, own);

		ec.setQuery(query.trim());
		
		ec.setHoldability(getHoldability(isHold));
	
		if (updt) {
			ec.setUpdatable();
		}
		if (log != null) {
			log.info("EsqlRuntime: DECLARE STMT connection [" +
					(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
					"] name [" +
					curName +
					"] statement ["+query+"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
		}
		return ec.getHandle();
	}

    /**
     * Declare cursor/prepared statement variation.
     */
	public synchronized int declare(CobolVar sqlca, String curName, Object prep, Object isHold, Object own) {
		// Declares a cursor over a prepare. A prepare handle (ObjectVar) must hold an EsqlPrepare
		// and otherwise gives handle 0 with "IN006" in the SQLCA. A plain name finds or creates
		// the named prepare using the cursor's type and holdability.
		clearSqlca(sqlca);
		EsqlCursor ec;
		
		ec = cursorFactory(curName, own);
		ec.setHoldability(getHoldability(isHold));
	
		// Any earlier cursor link for this prepare handle is dropped first, and a new one is
		// recorded only for a named cursor, so closeCursor and free act on the latest declaration.
		if (prep instanceof ObjectVar) {
			Object obj = ((ObjectVar) prep).getId();
			if (getSqlca().allCursHndl.get(prep) != null) {
				getSqlca().allCursHndl.remove(prep);
			}
			if (curName != null) {
				getSqlca().allCursHndl.put(prep, ec);
			}
			if (obj instanceof EsqlPrepare) {
				ec.setPrepare((EsqlPrepare) obj);
			} else {
				try {
					esqlError(ESQL_INVALID_HANDLE, prep.toString());
				} catch	(SQLException ex) {
					fillSqlca(ex, sqlca);
					return 0;
				}
			}
		} else {
			ec.setPrepare(prepareFactory(prep.toString(), ec.getType(), ec.getHoldability()));
		}
		if (log != null) {
			log.info("EsqlRuntime: DECLARE connection [" +
					(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
					"] name [" +
					curName +
					"] statement ["+ (ec == null ? "invalid --> NULL" : ec.getQuery()) +"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
		}
		return ec.getHandle();
	}

    /**
     * Get cursor handle by its name
     */
    public synchronized int getCursorHandle(String curName, Object own)
    {
		// Returns the handle of the cursor matching name and owner, or 0 when none is declared on
		// this thread.
		EsqlCursor ec;
		int end = getSqlca().allCursors.size(); 
        for (int i = 0; i < end; i++) {
            if ((ec = (EsqlCursor) getSqlca().allCursors.get(i)).is(curName, own)) {
                return ec.getHandle();
            }
		}
		return 0;
	}

    /**
     * Get the cursor given its handle
     */
	private EsqlCursor getCursor(ObjectVar hndl) throws SQLException {
		// The handle's id must be an EsqlCursor: a null id or an object of another type both raise
		// "IN006".
		EsqlCursor result = null;

		try {
			if ((result = (EsqlCursor) hndl.getId()) == null) {
				esqlError(ESQL_INVALID_HANDLE, "" + hndl.toString());
			}
		} catch (ClassCastException ex) {
			esqlError(ESQL_INVALID_HANDLE, "" + hndl.getId());
		}
		return result;
    }

    /**
     * Check whether the handle refers to a valid cursor
     */
	public synchronized boolean getCursor(CobolVar sqlca, ObjectVar hndl) {
		// Lets the program test a handle: true when it holds a cursor, false with "IN006" in the
		// SQLCA otherwise.
		clearSqlca(sqlca);
		try	{
			getCursor(hndl);
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			return false;
		}
		return true;
	}

    /**
     * Close cursor
     */
    public synchronized boolean closeCursor(CobolVar sqlca, ObjectVar hndl) {
		// Closes the cursor and frees the handle. A cursor declared over a prepare handle is also
		// removed from the thread's cursor list and link table, so a later declare builds it anew.
		EsqlCursor ec = null;

		clearSqlca( sqlca);

		try	{
			ec = getCursor(hndl);
			if (log != null) {
				log.info("EsqlRuntime: CLOSE CURSOR connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] name ["+
						ec.name + "]");
			}
			ec.close();
			// The lookup uses the handle as its key, so this applies only when the same ObjectVar
			// was passed to declare as the prepare.
			if (getSqlca().allCursHndl.get(hndl) != null) {
				int end = getSqlca().allCursors.size(); 
				for (int i = 0; i < end; i++) {
					ec = (EsqlCursor) getSqlca().allCursors.get(i);
					if (ec == getSqlca().allCursHndl.get(hndl)) {
						getSqlca().allCursors.remove(i);
						break;
					}
				}
				getSqlca().allCursHndl.remove(hndl);
			}
			hndl.free();
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: CLOSE CURSOR connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"]] exception [" +
						ex +"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		}
    }

    /**
     * Closes and forgets the first cursor matching name and owner; when none matches it still
     * returns true, with the SQLCA left cleared.
     */
    public synchronized boolean closeCursor(CobolVar sqlca, String curName, Object own)
    {
		EsqlCursor ec = null;

		clearSqlca( sqlca);

		try {
			int end = getSqlca().allCursors.size(); 
			for (int i = 0; i < end; i++) {
				if ((ec = (EsqlCursor) getSqlca().allCursors.get(i)).is(curName, own)) {
					if (log != null) {
						log.info("EsqlRuntime: CLOSE CURSOR connection [" +
								(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
								"] name ["+
								ec.name + "]");
					}
					ec.close();
					getSqlca().allCursors.remove(i);
					break;
				}
			}
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: CLOSE CURSOR connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] exception [" +
						ex +" name [" + 
						(ec == null ? "invalid --> NULL" : ec.name) +
						"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		}
    }

    /**
     * Bind a column to a host variable
     */
    public boolean bindCol(
	    ObjectVar cursHndl,
	    CobolVar val,
	    int type,
	    int order,
	    NumericVar ind,
	    NumericVar len) {

		// Failures return false without writing the SQLCA, and the exception is discarded.
		try {
			EsqlCursor ec = getCursor(cursHndl);
			ec.bindCol(val, type, order, ind, len);
			return true;
		} catch	(SQLException ex) {
			return false;
		}
    }

    /**
     * Read a column of the result set handle into a host variable
     */
    public boolean getObject(ObjectVar cursHndl, CobolVar val, int type, int order, NumericVar ind, NumericVar len)
    {
		// Reads column order from the ResultSet that executeQuery left in the handle; a handle
		// still holding the PreparedStatement raises "IN006". Returns toVar's result, or false on
		// any SQLException.
		try	{
			ResultSet	rs = null;
			if (cursHndl.getId() instanceof ResultSet) {
				rs = (ResultSet) cursHndl.getId();
			} else {
				esqlError(ESQL_INVALID_HANDLE, ""+cursHndl.getId());
			}
			// Reuses one binder per thread; this needs the thread's state, so an SQLCA-clearing
			// call must already have run on this thread.
			if (getSqlca().hv == null) {
				getSqlca().hv =	new EsqlHostVar(val, type, order, ind, len);
			} else {
				getSqlca().hv.setHostVar(val, type, order, ind, len, null);
			}
			return getSqlca().hv.toVar(order, rs);
		} catch	(SQLException ex) {
			// Any read failure is reported as no data, written through the SQLCA last linked
			// rather than with the exception's own state.
			getSqlca().SQLCODE.set(decodeErr(SQL_NO_DATA_FOUND));
			if (log != null) {
				log.info("EsqlRuntime: exception in getObject connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] Exception ["+
						ex + "] var [" + val.getName() + "] thread [" + Factory.getCurrent().getTdd() + 
						"] hndl [" + cursHndl.getId() + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
		}
		return false;
    }

    /**
     * setParam for host variables in query statements
     */
    public boolean setParam(ObjectVar cursHndl, CobolVar val, int type, int order, NumericVar ind, NumericVar len, String mode)
    {
		// Failures return false without writing the SQLCA.
		try	{
			EsqlCursor ec = getCursor(cursHndl);
			ec.setParam(val, type, order, ind, len, mode);
			return true;
		} catch	(SQLException ex) {
			return false;
		}
    }

    /**
     * setParamQ for host variables in query statements
     */
    public boolean setParamQ(ObjectVar cursHndl, CobolVar val, int type, int order, NumericVar ind, NumericVar len, String mode) {
		// ".jdbc.kept_spaces" selects how trailing spaces of character values are trimmed before
		// binding; the default is TRIM_LEAVE1.
		int trimType = Config.getProperty(".jdbc.kept_spaces", EsqlHostVar.TRIM_LEAVE1);

		try {
			// Expects the PreparedStatement set by prepareQuery. Any exception, including a
			// ClassCastException when the handle holds something else, returns false and leaves
			// the SQLCA unchanged.
			PreparedStatement ps = (PreparedStatement) cursHndl.getId();
			if (getSqlca().hv == null) {
				getSqlca().hv = new EsqlHostVar(val, type, order, ind, len);
			} else {
				getSqlca().hv.setHostVar(val, type, order, ind, len, null);
			}
			getSqlca().hv.fromVar(order, ps, trimType);			
			return true;
		} catch	(Exception ex) {
			if (log != null) {
				log.info("EsqlRuntime: setParamq connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] exception "+ ex +
						"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		}
	}

    /**
     * Open cursor
     */
    public synchronized boolean open(CobolVar sqlca, ObjectVar cursHndl) {
		// Opens the cursor on the thread's current connection, so a connection must be selected
		// first; without one the call fails with "IN003".
		EsqlCursor ec = null;

		clearSqlca(sqlca);
		try	{
			if (getCConn() == null ) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}
			ec = getCursor(cursHndl);
			ec.open(getCConn());
			// Warnings are read after the open so the program can see them; fillSqlca ignores a
			// null result.
			if (warnings) {
				fillSqlca(ec.getWarnings(), sqlca);
			}
			if (log != null) {
				log.info("EsqlRuntime: OPEN CURSOR connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] name ["+
						ec.name + "] statement ["+ec.getQueryLog()+"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: OPEN CURSOR connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] name ["+
						(ec == null ? "invalid --> NULL" : ec.name) +"] statement ["+(ec == null ? "invalid --> NULL" : ec.getQueryLog())+
						"] exception [" +
						ex +"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		}			
    }

    /**
     * Execute
     */
    public synchronized boolean execute(CobolVar sqlca, ObjectVar cursHndl) {
		// Runs a statement once through its cursor. A result set gives a single fetched row, and a
		// non-query records its row count; the cursor is closed before returning, whether the call
		// succeeds or fails.
		clearSqlca(sqlca);
		EsqlCursor ec = null;
		try	{
			if (getCConn() == null) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}
			ec = getCursor(cursHndl);
			if (ec == null) {
				esqlError(ESQL_INVALID_HANDLE, ": Execute");
			}
			// A true result from open means the statement produced rows: the first row is fetched
			// into the host variables and its result code is mapped by fillSqlca.
			if (ec.open(getCConn())) {
				fillSqlca(ec.fetch(EsqlCursor.FETCH_NEXT, true, 0), sqlca, ec);
				// A configured nonzero ".esql.value_sqlcode_on_no_data" replaces the decoded
				// no-data SQLCODE.
				int noDataCode = Config.getProperty(".esql.value_sqlcode_on_no_data", 0);
				if ((getSqlca().SQLCODE.toint() == decodeErr(SQL_NO_DATA_FOUND)) && noDataCode != 0) {
					getSqlca().SQLCODE.set(noDataCode);
				} else {
					// When a too-many-rows code is configured, a second fetch that returns 0
					// (another row exists) sets SQLCODE to that code.
					int tooManyRowsCode = Config.getProperty(".esql.value_too_many_rows", 0);
					if (tooManyRowsCode != 0) {
						if (ec.fetch(EsqlCursor.FETCH_NEXT, false, 0) == 0) {
							getSqlca().SQLCODE.set(tooManyRowsCode);
						}
					}
				}
			} else {
				if (warnings) {
					fillSqlca(ec.getWarnings(), sqlca);
				}
				// A statement with no result set stores its row count in SQLERRD(3). An UPDATE or
				// DELETE that touched 0 rows gets the configured no-data code when one is set.
				getSqlca().SQLCA.link(sqlca);
				getSqlca().SQLERRD.at(new int[]{3}).set(ec.getRowCount());
				if (ec.isDeleteUpdate() && ec.getRowCount() == 0) {
					int noDataCode = Config.getProperty(".esql.value_sqlcode_on_no_data", 0);
					if(noDataCode != 0) {
						getSqlca().SQLCODE.set(noDataCode);
					}
				}
			}
			// The null-column code is applied only when SQLCODE is still exactly zero, so an
			// earlier error, no-data or too-many-rows code takes precedence.
			if (getSqlca().SQLCODE.num().compareTo(ZERO.num()) == 0 && 
							ec.hasNullResult()) {
				setCodeNull();
			}
			if (log != null) {
				log.info("EsqlRuntime: EXECUTE  connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] statement ["+ec.getQueryLog()+"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			ec.close();
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				if (ec != null) {
					log.info("EsqlRuntime: EXECUTE  connection [" +
							(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
							"] statement ["+ec.getQueryLog()+"] SQLCODE [" + getSqlca().SQLCODE.toString() + "] exception ["+
							ex + "]");
				} else {
					log.info("EsqlRuntime: EXECUTE  connection [" +
							(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
							"]] SQLCODE [" + getSqlca().SQLCODE.toString() + "] exception ["+
							ex + "]");
				}
			}
			if (ec != null) {
				try {
					ec.close();
				} catch (SQLException e) {}
			}
			return false;
		}
	}

	/**
     * Select for not cursor named queries
     */
	public synchronized boolean executeQuery(CobolVar sqlca, ObjectVar cursHndl) {
		// Runs the statement prepared by prepareQuery and leaves the handle positioned on the
		// first row for getObject.
		clearSqlca( sqlca);
		try	{
			PreparedStatement stmt = (PreparedStatement) cursHndl.getId();
			if (getCConn() == null ) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}
			if (stmt == null) {
				esqlError(ESQL_INVALID_HANDLE, ": Execute Query");
			}
			ResultSet rs = stmt.executeQuery();
			if (warnings) {
				fillSqlca(rs.getWarnings(), sqlca);
			}
			getSqlca().SQLCA.link(sqlca);
			// The result of next() is not checked; an empty result shows up later, when getObject
			// fails and reports no data.
			rs.next();
			// From here on the handle holds the ResultSet, so prepareQuery must run again before
			// the statement can be rebound or re-executed.
			cursHndl.setId(rs);
			if (log != null) {
				log.info("EsqlRuntime: EXECUTE Query connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"]] stmt ["+
						rs + "] resultSet ["+rs + "] rows ["+rs.getRow()+"] SQLCODE [" + 
					getSqlca().SQLCODE.toString() + "]");
			}
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: EXECUTE query connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"]] SQLCODE [" + getSqlca().SQLCODE.toString() + "] exception ["+
						ex + "]");
			}
			return false;
		}
	}


	/**
	 * Closes only the ResultSet left by executeQuery and frees the handle; the PreparedStatement
	 * stays in allSelect for reuse. Unlike most entry points, it does not clear the SQLCA or write
	 * errors into it.
	 */
	public synchronized boolean closePreparedStatement(CobolVar sqlca, ObjectVar cursHndl) {
		try	{
			if (getCConn() == null) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}
			ResultSet res = null;
			if (cursHndl.getId() instanceof ResultSet) {
				res  = (ResultSet) cursHndl.getId();
			} else  {
				esqlError(ESQL_INVALID_HANDLE, ": Close Prepared Statement");
			}
			if (log != null) {
				log.info("EsqlRuntime: CLOSE PREPARED STATEMENT connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] res ["+res + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			res.close();
			cursHndl.free();
			return true;
		} catch	(SQLException ex) {
			if (log != null) {
				log.info("EsqlRuntime: PREPARED CLOSE STATEMENT  connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"]] SQLCODE [" + getSqlca().SQLCODE.toString() + "] exception [" + ex+ "]");
			}
			return false;
 		}
	}


	/**
     * oneShot query
     */
    public synchronized boolean executeImmediate(CobolVar sqlca, String query)
    {
		// Runs a one-off statement on a Statement that the finally block closes on every path,
		// including failure.
		Statement stmt	= null;
		clearSqlca( sqlca);
		
		try	{
			if (getCConn() == null) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}
			stmt = getCConn().createStatement();
			if (stmt.execute(query)) {
				ResultSet rs = stmt.getResultSet();
				if (warnings) {
					fillSqlca(stmt.getWarnings(), sqlca);
				}
				// A query that returns no first row sets the no-data code through the fetch
				// mapping; row values are not read.
				if (!rs.next()) {
					fillSqlca(-1, sqlca, null);
				}
			} else	{
				if (warnings) {
					fillSqlca(stmt.getWarnings(), sqlca);
				}
			}
			if (log != null) {
				log.info("EsqlRuntime: EXECUTE_IMMEDIATE  connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] statement ["+query+"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: EXECUTE_IMMEDIATE  connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] statement ["+query+"] exception ["+
						ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {}
			}
		}
		return true;
    }

    
    /**
     * Fetch
     */
	public synchronized boolean fetch(CobolVar sqlca, ObjectVar cursHndl, int type)
	{
		// Fetches one row in the given direction into the cursor's bound variables; the SQLCA
		// reflects the fetch code, truncation or driver error.
		clearSqlca(sqlca);

		EsqlCursor ec = null;
		try {
			ec = getCursor(cursHndl);
			fillSqlca(ec.fetch(type, true, 0), sqlca, ec);
			if (log != null) {
				log.info("EsqlRuntime: FETCH  connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] cursor ["+ec.name + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				if (ec != null) {
					log.info("EsqlRuntime: FETCH  connection [" +
							(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
							"] cursor ["+ec.name + "] exception [" +
							ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
				} else {
					log.info("EsqlRuntime: FETCH  connection [" +
							(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
							"] cursor [null] exception [" +
							ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
				}
			}
			return false;
		}
	}

    /**
     * Fetch into variables
     */
	public synchronized boolean fetchInto(CobolVar sqlca, ObjectVar cursHndl, int type)
	{
		clearSqlca(sqlca);
		EsqlCursor ec = null;

		try	{
			ec = getCursor(cursHndl);
			// After the fetch, a configured no-data code replaces SQLCODE whenever
			// isCursorOutEnd() reports the cursor past its end.
			int noDataCode = Config.getProperty(".esql.value_sqlcode_on_no_data", 0);
			fillSqlca(ec.fetch(type, true, 0), sqlca, ec);
			if (noDataCode != 0 && ec.isCursorOutEnd()) {
				getSqlca().SQLCODE.set(noDataCode);
			}
			if (log != null) {
				log.info("EsqlRuntime: FETCH INTO connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] cursor ["+ec.name + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				if (ec != null) {
					log.info("EsqlRuntime: FETCH INTO connection [" +
							(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
							"] cursor ["+ec.name + "] exception [" +
							ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
				} else {
					log.info("EsqlRuntime: FETCH INTO connection [" +
							(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
							"] cursor [null] exception [" +
							ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
				}
			}
		}
		return false;
	}


	/**
	 * Prepares dynamic SQL on the current connection. An ObjectVar name gets a fresh, uncached
	 * prepare stored in the variable; any other name is turned into a String and reuses the
	 * prepare cached under that text.
	 */
	public synchronized boolean prepare(CobolVar sqlca, Object name, String stat)
	{
		clearSqlca(sqlca);

		try	{
			if (getCConn() == null) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}
			EsqlPrepare	p;
			if (name instanceof ObjectVar)	{
				((ObjectVar) name).setId(p = prepareFactory(null, cursorType, DEFAULT_HOLD));
			} else {
				p = prepareFactory(name.toString(), cursorType, DEFAULT_HOLD);
			}
			p.setQuery(getCConn(), stat);
			// Records the prepare under the given key, so an ObjectVar handle can be found later
			// by free().
			if (getSqlca().allPrepares.get(name) == null) {
				getSqlca().allPrepares.put(name, p);
			}
			if (log != null) {
				log.info("EsqlRuntime: PREPARE connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] name [" +
						p.getName() + "] statement ["+stat+"]] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: PREPARE connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] name [" +
						name + "] statement ["+stat+"] exception ["+
						ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		}
	}

    /**
     * Finds or builds the PreparedStatement for a single-row query and stores it in the handle; a
     * connection must be current.
     */
    public synchronized boolean prepareQuery(CobolVar sqlca, ObjectVar hndl, CobolVar fromVar, String stat, String name)
    {
		clearSqlca(sqlca);
		try	{
			if (getCConn() == null) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}
			// The cache key joins the trimmed connection name and query name, for example
			// "DEFAULT--Q1", so the same query on another connection is prepared separately.
			PreparedStatement stmt = (PreparedStatement) getSqlca().allSelect.get(getCName().trim() + "--"+name);
			if (stmt == null) {
				if (fromVar != null) {
					// The "--isFromVar--" marker is replaced with the text of fromVar only when
					// the statement is first prepared; later calls reuse that first text.
					stat = stat.replace("--isFromVar--", fromVar.toString());
				}
				stmt = getCConn().prepareStatement(stat);
				getSqlca().allSelect.put(getCName().trim() + "--"+name, stmt);
			}
			if (log != null) {
				log.info("EsqlRuntime: PREPARE QUERY connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] prep ["+
						stmt + "] name [" +
						name + "] statement ["+stat+"]] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			hndl.setId(stmt);
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: PREPARE QUERY connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] hndl ["+
						hndl + "] statement ["+stat+"] exception ["+
						ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		}
	}

    /**
     * Commit
     */
    public synchronized boolean commit(CobolVar sqlca)
    {
		// Commits the thread's current connection; without one the call fails with "IN003".
		clearSqlca( sqlca);

		try	{
			if (getCConn() == null) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}
			getCConn().commit();
			if (log != null) {
				log.info("EsqlRuntime: COMMIT connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"]] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: COMMIT connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] exception [" +
						ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		}
    }

    /**
     * Rollback
     */
	public synchronized boolean rollback(CobolVar sqlca)
	{
		// Rolls back the thread's current connection; without one the call fails with "IN003".
		clearSqlca( sqlca);

		try	{
			if (getCConn() == null) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}

			getCConn().rollback();
			if (log != null) {
				log.info("EsqlRuntime: ROLLBACK connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"]] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: ROLLBACK connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] exception [" +
						ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
		}
	}

    /**
     * Set host variables
     */
    public static void setParams(PreparedStatement st, Vector params)
	    throws SQLException {
		// Entry 0 of params is a placeholder, so binding starts at parameter 1 and stops at the
		// first null entry.
		int end = params.size();
		int trimType = Config.getProperty(".jdbc.kept_spaces", EsqlHostVar.TRIM_LEAVE1);
		int i;
		EsqlHostVar hv;

		for (i = 1; i < end && (hv = (EsqlHostVar)params.get(i)) != null; i++) {
			 hv.fromVar(i, st, trimType);
		 }
		 // For a callable statement each bound variable is also registered as an output, which
		 // lets fillHostVars read values back after execution.
		 if  (st instanceof CallableStatement) {
			 EsqlHostVar hvOut;
			 for (i = 1; i < end && (hvOut = (EsqlHostVar)params.get(i)) != null; i++) {
				hvOut.regOutVar(i, (CallableStatement)st);
			 }
		 }
	}

    /**
     * Fill host variables
     */
    public static boolean fillHostVars(CallableStatement hstmt, Vector params)
	    throws SQLException {
		// Copies each output parameter back, from index 1 up to the first null entry; the result
		// is true when any toVar call returns true, which procedure treats as truncation.
		boolean result = false;
		int end = params.size();
		EsqlHostVar hv;

		for (int i = 1; i < end && (hv = (EsqlHostVar)params.get(i)) != null; i++) {
			result |= hv.toVar(i, hstmt);
		}

		return result;
    }

    public static boolean fillHostVars(ResultSet hstmt, Vector params)
	    throws SQLException {
		// Same copy as the callable form, reading from the current row of a result set.
		boolean result = false;
		int end = params.size();
		EsqlHostVar hv;

		for (int i = 1; i < end && (hv = (EsqlHostVar)params.get(i)) != null; i++) {
			result |= hv.toVar(i, hstmt);
		}

		return result;
    }

    static boolean searchNullWithoutInd(Vector params)
    	    throws SQLException {
    		// Stops at the first variable whose result was null; procedure uses this to set the
    		// null-column code.
    		boolean result = false;
    		int end = params.size();
    		EsqlHostVar hv;

    		for (int i = 1; i < end && !result && (hv = (EsqlHostVar)params.get(i)) != null; i++) {
				result = hv.isResultNull();
    		}

    		return result;
        }

    /**
     * Procedure call
     */
    public synchronized boolean procedure(
	    CobolVar sqlca,
	    String query,
	    CobolVar[] args) {

		// Calls a stored procedure on the current connection, binding args as in/out parameters
		// and copying outputs back after the update.
		EsqlHostVar[] vars = null;
		EsqlCursorHndl[] curs = null;

		clearSqlca( sqlca);
		boolean trunc = false;

		Vector params = null;
		CallableStatement cs = null;

		try	{
			if (getCConn() == null) {
				esqlError(ESQL_INVALID_SEQUENCE, ": Missing connection");
			}
			cs = getCConn().prepareCall(query);

			if (args != null && args.length > 0) {
				params = new Vector();
				params.addElement(null);
				int i, j;
				// args holds pairs of value and indicator
				for (i = 0,j = 0; i < args.length; j++) {
					// Each pair fills one parameter: with four args, parameter 1 is args[0] with
					// indicator args[1], and parameter 2 is args[2] with indicator args[3]. An odd
					// count makes args[i + 1] go out of bounds.
					params.addElement(new EsqlHostVar(args[i], 0, j + 1, (NumericVar)args[i + 1], null));
					i += 2;
				}

				setParams(cs, params);
			}

			cs.executeUpdate();

			if (params != null) {
				// A truncated output is reported as a truncation warning; otherwise a null output
				// without an indicator sets the null-column code.
				trunc = fillHostVars(cs, params);
				if (trunc) {
					fillSqlca(1, sqlca, null);
				} else if (searchNullWithoutInd(params)) {
					setCodeNull();
				}
			}
			if (log != null) {
				log.info("EsqlRuntime: PROCEDURE connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] statement ["+query+"] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return true;
		} catch	(SQLException ex) {
			fillSqlca(ex, sqlca);
			if (log != null) {
				log.info("EsqlRuntime: PROCEDURE connection [" +
						(getCName() == null ? "invalid --> NULL" : getCName())+getSqlca().strNumTdd +
						"] statement ["+query+"] exception [" +
						ex + "] SQLCODE [" + getSqlca().SQLCODE.toString() + "]");
			}
			return false;
	    } finally {
			// A cursor handle fetches from a result set of this statement, which closing it would
			// close too.
			boolean hndl = false;
			for (int i = 1; params != null && i < params.size(); i++) {
				hndl |= ((EsqlHostVar) params.get(i)).cursHndl != null;
			}
			if (cs != null && !hndl) {
				try {
					cs.close();
				} catch (SQLException e) {}
			}
		}
    }

    /**
     * Allocate cursor
     */
    public int allocate(ObjectVar hostVar, Object own, int sqlType)
    {
		// Creates a cursor handle of the runtime's cursor type and writes its integer handle into
		// the host variable, returning the same number.
		EsqlCursorHndl ec = new EsqlCursorHndl(cursorType, sqlType, own);

		hostVar.set(ec.getHandle());

		return ec.getHandle();
    }

    /**
     * Free the prepared statement and its cursor
     */
    public int free(ObjectVar hostVar) {
        // Looks up the prepare stored by prepare() under this ObjectVar. Any cursor declared over
        // it is closed and unlinked before the prepare is closed, and SQLExceptions are swallowed.
        EsqlPrepare prepared = (EsqlPrepare) getSqlca().allPrepares.get(hostVar);
        if (prepared != null) {
            try {
				if (getSqlca().allCursHndl.get(hostVar) != null) {
					EsqlCursor ec = null;
					int end = getSqlca().allCursors.size(); 
					for (int i = 0; i < end; i++) {
						ec = (EsqlCursor) getSqlca().allCursors.get(i);
						if (ec == getSqlca().allCursHndl.get(hostVar)) {
							ec.close();
							getSqlca().allCursors.remove(i);
							break;
						}
					}
					getSqlca().allCursHndl.remove(hostVar);
				}
                prepared.close();
                getSqlca().allPrepares.remove(hostVar);
            } catch (SQLException e) {
            }
        }
        // The variable is freed even when no prepare was found or closing failed, and the result
        // is 0 in every case.
        hostVar.free();
        return 0;
    }

    /**
     * Get current connection
     */
    public static Connection getCurrConnection() {
        // Returns the calling thread's current connection, which needs that thread's state to
        // exist already.
        return get().getCConn();
    }

	/*
	 * rsUpdateCol - update column
	 */
	public boolean rsUpdateCol(
					CobolVar sqlca, ObjectVar cursHndl,
					String name,
					CobolVar val,
					int type,
					int order,
					NumericVar ind,
					NumericVar len) {
		// Updates a column of the cursor's current row; errors are written to the SQLCA without
		// clearing it first.
		EsqlCursor ec = null;

		try	{
			ec = getCursor(cursHndl);
			ec.updateCol(val, name, type, order, ind, len);
			return true;
		} catch	(SQLException ex) {
			fillSqlca( ex, sqlca);
 		}
		return false;
	}

	/*
	 * rsUpdateRow - update row
	 */
	public boolean rsUpdateRow(
								CobolVar sqlca, ObjectVar cursHndl) {
		// Pushes the pending column updates of the current row; errors go to the SQLCA and give
		// false.
		try	{
			EsqlCursor ec = getCursor(cursHndl);
			ec.updateRow();
			return true;
		} catch	(SQLException ex) {
			fillSqlca( ex, sqlca);
 		}
		return false;
	}

	/*
	 * rsUpdateNull - update null value
	 */
	public boolean rsUpdateNull(CobolVar sqlca, ObjectVar cursHndl,
										String name) {
		// Sets the named column of the current row to SQL NULL.
		try	{
			EsqlCursor ec = getCursor(cursHndl);
			ec.updateNull(name);
			return true;
		} catch	(SQLException ex) {
			fillSqlca( ex, sqlca);
 		}
		return false;
	}

	/*
	 * rsDeleteRow - delete Row
	 */
	public boolean rsDeleteRow(CobolVar sqlca, ObjectVar cursHndl) {
		// Deletes the cursor's current row; errors are written to the SQLCA.
		try	{
			EsqlCursor ec = getCursor(cursHndl);
			ec.deleteRow();
			return true;
		} catch	(SQLException ex) {
			fillSqlca( ex, sqlca);
 		}
		return false;
	}

	/*
	 *   SQLCODE assignment for compatibility when a column is null
	 */
	public void setCodeNull() {
		// The code from ".esql.value_sqlcode_on_null", 1405 by default, is stored as is, without
		// passing through decodeErr.
		int codeNull = Config.getProperty(".esql.value_sqlcode_on_null", 1405);
		getSqlca().SQLCODE.set(codeNull);
		getSqlca().SQLERRMC.set("velteRa Compatibily Error: column/columns at null value!");
	}
    
    private EsqlSqlca getSqlca() {
    	// Returns null on a thread where clearSqlca has not yet run.
    	return (EsqlSqlca)Factory.getCurrent().getTdd().sqlca;
    }
    private String getCName() {
    	return getSqlca().currName;
    }
    private Connection getCConn() {
    	return getSqlca().currConn;
    }
    
	private int decodeErr(int err) {
		// The table is keyed by the code in decimal: if it maps "100" to "1403", a no-data result
		// is stored as 1403. Codes with no entry pass through unchanged.
		if (getSqlca().errDecode.get(""+err) != null) {
			return Integer.parseInt((String)getSqlca().errDecode.get(""+err));
		}
		return err;
	}


	/**
	 * Columns and parameters at least this long go through the DB2 row-bytes path. 0 keeps it
	 * off; nothing sets it.
	 */
	static int db2DataRowAsByteThreshold = 0;

	/**
	 * The first word of the statement, upper-cased.
	 */
	private static String firstWord(String query) {
		// Counts leading letters only: "  select* from t" gives "SELECT", and "(SELECT 1)" gives
		// "" because its first character is not a letter.
		String q = query.trim();
		int end = 0;
		while (end < q.length() && Character.isLetter(q.charAt(end))) {
			end++;
		}
		return q.substring(0, end).toUpperCase();
	}

	/**
	 * True for statements that return no rows: INSERT, UPDATE, DELETE, MERGE and DDL.
	 */
	static boolean isStatNoData(String query) {
		// Only the first word is checked, so "insert into t" matches, while "WITH x AS (...)
		// DELETE ..." does not, because its first word is WITH.
		String w = firstWord(query);
		return w.equals("INSERT") || w.equals("UPDATE") || w.equals("DELETE") ||
			w.equals("MERGE") || w.equals("CREATE") || w.equals("DROP") ||
			w.equals("ALTER") || w.equals("TRUNCATE") || w.equals("GRANT") ||
			w.equals("REVOKE");
	}

	/**
	 * True for a procedure call: JDBC escape syntax "{...}" or a statement starting with CALL.
	 */
	static boolean isCall(String query) {
		// Accepts "{call p(?)}" and "call p(?)" alike; the case of CALL does not matter because
		// firstWord upper-cases it.
		return query.trim().startsWith("{") || firstWord(query).equals("CALL");
	}
}
