package com.veltera.io;

import com.veltera.logger.Logger;
import com.veltera.rts.VelteraRuntimeException;

/**
 * An I/O error of a COBOL file. The statics get(...) set the file status of the DataStream through
 * the FileStatus mapper; a successful status (0x) returns quietly, any other throws: an
 * AtEndException for a status 1x, an InvalidKeyException for 2x, a CobolIOException otherwise.
 */
public class CobolIOException extends VelteraRuntimeException {
	/**
	 * One mapper shared by every file; all status setting goes through it.
	 */
	private static final FileStatus mapper = new FileStatusDefault();

	/**
	 * Builds the exception without setting any status.
	 */
	public CobolIOException(int errNum, String extStatus, DataStream ds, int op) {
		// The message is the logical name plus any extended status in parentheses, e.g. "MASTER
		// (02)".
		super(errNum, (ds == null ? "" : ds.getLogicName())
				+ (extStatus == null || extStatus.length() == 0 ? "" : " (" + extStatus + ")"));
	}

	/**
	 * Sets the status of ds for errNum; returns when it is a successful status, else throws.
	 */
	public static void get(int errNum, String extStatus, DataStream ds, int op) {
		int rc = mapper.map(errNum, extStatus, ds, op);
		// 0 means a successful status: the caller simply goes on.
		if (rc != 0) {
			raise(newException(errNum, extStatus, ds, op), ds);
		}
	}

	/**
	 * Sets the status of ds for the exception ex; returns when it is a successful status, else
	 * throws, with ex as the cause. A CobolIOException is thrown again as it is.
	 */
	public static void get(Exception ex, DataStream ds, int op) {
		int rc = mapper.map(ex, ds, op);
		if (rc != 0) {
			// Thrown as it is, so its own error number and cause are kept; raise never returns.
			if (ex instanceof CobolIOException) {
				raise((CobolIOException)ex, ds);
			}
			// The mapped code rc becomes the error number, and ex is kept as the cause.
			CobolIOException Return = newException(rc, null, ds, op);
			Return.initCause(ex);
			raise(Return, ds);
		}
	}

	/**
	 * The exception for the status just set on ds: 1x at end, 2x invalid key, else I/O error.
	 */
	private static CobolIOException newException(int errNum, String extStatus,
			DataStream ds, int op) {
		// The class follows the status the mapper has just set, so map must run before this.
		String fs = ds.getFileStatus();
		if (fs != null && fs.length() > 0) {
			switch (fs.charAt(0)) {
			case '1':
				return new AtEndException(errNum, ds, op);
			case '2':
				return new InvalidKeyException(errNum, extStatus, ds, op);
			}
		}
		return new CobolIOException(errNum, extStatus, ds, op);
	}

	private static void raise(CobolIOException ex, DataStream ds) {
		// Stored on ds before the throw, so getLastException returns it even when the caller
		// catches it.
		ds.setLastException(ex);
		Logger log = ds.getLogger();
		if (log != null) {
			log.info("    ERROR " + ex.getErrNum() + ": status=" + ds.getFileStatus()
					+ ", " + ds.getStatusMessage());
		}
		throw ex;
	}
}
