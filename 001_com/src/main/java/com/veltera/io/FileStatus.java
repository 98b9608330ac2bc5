package com.veltera.io;

/**
 * Maps runtime error numbers and exceptions to COBOL file status codes (see FileStatusDefault).
 * Each map sets the file status, the status message and the extended status of the DataStream,
 * and returns 0 for a successful status (0x), otherwise the error number to report.
 */
public interface FileStatus {
	/**
	 * @param errNum the runtime error number
	 * @param extStatus the extended status, or null or "" for the default one
	 * @param ds where the status is set
	 * @param op the operation code (IOConstants.OP_*)
	 */
	int map(int errNum, String extStatus, DataStream ds, int op);

	/**
	 * The same mapping for a Java exception: the status is set on ds the same way, and 0 or the
	 * error number is returned.
	 */
	int map(Exception ex, DataStream ds, int op);
}
