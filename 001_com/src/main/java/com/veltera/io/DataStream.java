package com.veltera.io;

import com.veltera.logger.Logger;

/**
 * Anything that carries a COBOL file status: the files and the sort. FileStatus sets the status,
 * its message and the extended status through these members; CobolIOException keeps the last
 * exception and logs it.
 */
public interface DataStream {
	/**
	 * The two-character COBOL status; CobolIOException picks the exception class from its first
	 * character.
	 */
	void setFileStatus(String fs);

	String getFileStatus();

	void setExtendedStatus(String fs);

	String getExtendedStatus();

	void setStatusMessage(String msg);

	String getStatusMessage();

	/**
	 * Set just before the exception is thrown.
	 */
	void setLastException(CobolIOException ex);

	CobolIOException getLastException();

	/**
	 * The COBOL name of the file.
	 */
	String getLogicName();

	/**
	 * The path the file was opened with.
	 */
	String getOsPath();

	/**
	 * The I/O trace logger, or null when the trace is off.
	 */
	Logger getLogger();
}
