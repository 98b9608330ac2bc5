/*
 * Maps runtime error numbers to fixed English descriptions and carries one such number, with an
 * optional cause, inside an unchecked exception. A static table is filled once when the class
 * loads, and getErrorDesc looks numbers up in it. Each public constructor builds its message from
 * that description and records the number for getErrNum. The cause is kept in a field of this
 * class rather than in Throwable's own, and getCause and initCause both read and write that field.
 */
package com.veltera.rts;

import java.util.Hashtable;

/**
 * <B>VelteraRuntimeException</B><BR>
 * a <B>RuntimeException</B> for Veltera.
 */

public class VelteraRuntimeException
	extends RuntimeException
	implements RuntimeErrorsNumbers
{
	public final String rcsid = "$Id: VelteraRuntimeException.java 23379 2017-02-17 10:28:19Z developer1 $";

	/**
	 * The table is shared by every instance and read by number. Keys are Integer objects, so
	 * lookups must box the int the same way.
	 */
	static final Hashtable errorDesc   = new Hashtable();
	private int		 errNum;
	/**
	 * This field shadows the cause slot that Throwable keeps. getCause and initCause below both
	 * use it, so the two always agree.
	 */
	private Throwable	cause;

	static {
		errorDesc.put(new Integer(0),"No errors");
		errorDesc.put(new Integer(1),	"Index out of bound");
		errorDesc.put(new Integer(2),	"CALL not found:");
		errorDesc.put(new Integer(3),		"Internal error:");
		errorDesc.put(new Integer(4), "Operation not permitted on this object");
		errorDesc.put(new Integer(5),	"Class not found");
		errorDesc.put(new Integer(6),	"Method not found");
		errorDesc.put(new Integer(7),	"Exception thrown");
		errorDesc.put(new Integer(8),	"Error on temporary file");
		errorDesc.put(new Integer(9),	"Invalid handle");
		errorDesc.put(new Integer(16),	"Class is not of the requested type:");
		errorDesc.put(new Integer(15),		"The class name expected is void");
		errorDesc.put(new Integer(18),	"Mismatched external data item");
		errorDesc.put(new Integer(19),"Active window is modal");
		errorDesc.put(new Integer(20),	"Communication exception");
		errorDesc.put(new Integer(24),	"RELEASE not in INPUT procedure");
		errorDesc.put(new Integer(25),	"RETURN not in OUTPUT procedure");
		errorDesc.put(new Integer(26),"Program compiled without a mandatory flag:");
		errorDesc.put(new Integer(27),"Program compiled with a prohibited flag:");
		errorDesc.put(new Integer(28),		"Attempt to divide by zero");
		errorDesc.put(new Integer(29),"GENERATE encountered before corresponding INITIATE in report");
        errorDesc.put(new Integer(30),
        		                                        "License user count exceeded. Current maximum number of allowed users: ");
		errorDesc.put(new Integer(32), 	"Native libraries not found:");
		errorDesc.put(new Integer(33), "Unmatching ANY LENGTH items in LINKAGE SECTION:");
		errorDesc.put(new Integer(34),	"Illegal argument");
		errorDesc.put(new Integer(35),	"Unsupported operation");
		errorDesc.put(new Integer(31),	"non-numeric content in numeric field:");
		errorDesc.put(new Integer(36),	"Nested CALL/CANCEL in CANCEL ALL: ");

		errorDesc.put(new Integer(100) ,"duplicate record");
		errorDesc.put(new Integer(101) , "file not open");
		errorDesc.put(new Integer(102)   , "illegal argument");
		errorDesc.put(new Integer(103)   , "illegal key desc");
		errorDesc.put(new Integer(104), "too many files open");
		errorDesc.put(new Integer(105)  , "bad isam file format");
		errorDesc.put(new Integer(106) , "non-exclusive access");
		errorDesc.put(new Integer(107) , "record locked");
		errorDesc.put(new Integer(108)    , "key already exists");
		errorDesc.put(new Integer(109)   , "is primary key");
		errorDesc.put(new Integer(110)   , "end/begin of file");
		errorDesc.put(new Integer(111), "no record found");
		errorDesc.put(new Integer(112)  , "no current record");
		errorDesc.put(new Integer(113)  , "file locked");
		errorDesc.put(new Integer(114), "file name too long");
		errorDesc.put(new Integer(116)   , "can't alloc memory");
		errorDesc.put(new Integer(117)       , "bad custom collating");
		errorDesc.put(new Integer(118), "Cannot read log file record.");
		errorDesc.put(new Integer(119)  , "Record format of transaction-log file cannot be recognized.");
		errorDesc.put(new Integer(120), "Cannot open transaction-log file.");
		errorDesc.put(new Integer(121), "Cannot write to transaction-log file.");
		errorDesc.put(new Integer(122), "Not in transaction.");
		errorDesc.put(new Integer(124), "Beginning of transaction not found.");
		errorDesc.put(new Integer(125),      "incompatible operation with open mode");
		errorDesc.put(new Integer(126),      "function not supported");
		errorDesc.put(new Integer(127),				"disk full");
		errorDesc.put(new Integer(128),			"rec changed");
		errorDesc.put(new Integer(129),	"no more locks available");
		errorDesc.put(new Integer(130),		"missing file");
		errorDesc.put(new Integer(131),		"invalid permission");
		errorDesc.put(new Integer(132),				"file exists");
		errorDesc.put(new Integer(133),					"system error");
		errorDesc.put(new Integer(134),				"Unknown error");

		errorDesc.put(new Integer(135),	"File is already open");
		errorDesc.put(new Integer(136),	"File not open for INPUT or I-O");
		errorDesc.put(new Integer(137),	"File not open for OUTPUT or I-O");
		errorDesc.put(new Integer(138),	"File not open for I-O");
		errorDesc.put(new Integer(139),		"Invalid WRITE");
		errorDesc.put(new Integer(143),"Invalid delete/rewrite in sequential mode");

		errorDesc.put(new Integer(144),			"Unable to start file manager:");

		errorDesc.put(new Integer(146),	"Authentication failed");
		errorDesc.put(new Integer(147),	    "Error in connection");
		errorDesc.put(new Integer(148),	"Too many connections");
		errorDesc.put(new Integer(149),	    "Encryption error");

		errorDesc.put(new Integer(10),		"Illegal size");
		errorDesc.put(new Integer(11),	"No numeric data in field");
		errorDesc.put(new Integer(12) , "There should be only 1 initial/standard window");
		errorDesc.put(new Integer(13) , "This object incompatible with this runtime version:");
		errorDesc.put(new Integer(14) , "Bitmap not found:");

        errorDesc.put(new Integer(21),
                "Client release is incompatible with Veltera Application Server");

        errorDesc.put(new Integer(17), "Accept in event procedure. Event-Type:");
        errorDesc.put(new Integer(22), "Action in event procedure");
        errorDesc.put(new Integer(23), "Accept in exception procedure. Event-Type:");
        errorDesc.put(new Integer(37), "Accept executed on an invisible window:");
	};

	public static String getErrorDesc(int type) {
		// A number with no entry yields an empty string rather than null. For example,
		// getErrorDesc(999) returns "", and a message built from it then starts with the
		// separator.
		String Return = (String) errorDesc.get(new Integer(type));
		if (Return == null) Return = "";
		return Return;
	}

	/**
	 * Construct an VelteraRuntimeException.
	 */
	public VelteraRuntimeException(int type,String other) {
		// The description and the detail are joined by one space. For example, (130, "data.txt")
		// gives "missing file data.txt".
		super(getErrorDesc(type) + " " + other);
		errNum = type;
	}

	/**
	 * Leaves errNum at 0 and the cause null, so getErrNum reports 0 for subclasses that use this
	 * constructor.
	 */
	protected VelteraRuntimeException() {
		super();
	}

	/**
	 * The type picks the message and is the error number.
	 */
	public VelteraRuntimeException(int type,Throwable e) {
		// Only the description becomes the message, and nothing from the wrapped throwable is
		// added. The throwable is reachable only through getCause.
		super(getErrorDesc(type));
		cause = e;
		errNum = type;
	}

	public VelteraRuntimeException(Throwable e) {
		// Always reports error 3, with no space after the colon. For example, an IOException with
		// message "x" gives "Internal error:java.io.IOException: x". A null argument fails here
		// with a NullPointerException.
		super(getErrorDesc(3)+e.toString());
		cause = e;
		errNum = 3;
	}

	/**
	 * Get error number.
	 */
	public int getErrNum() {
		return errNum;
	}

	public Throwable getCause() {
		return cause;
	}

	/**
	 * Replaces any earlier cause and returns this exception. Unlike Throwable's own initCause, it
	 * can be called more than once without throwing.
	 */
	public Throwable initCause(Throwable cause) {
		this.cause = cause;
		return this;
	}

}
