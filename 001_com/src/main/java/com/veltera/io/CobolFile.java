package com.veltera.io;

import com.veltera.rts.ICobolVar;
import com.veltera.rts.IOConstants;

/**
 * A COBOL file as the sort and the run unit use it, whatever its organisation.
 */
public interface CobolFile extends DataStream, IOConstants {
	/**
	 * openType and lockType take the OPEN_* values and lock flags of IOConstants.
	 */
	void open(ICobolVar path, int openType, int lockType);

	void close();

	boolean write(boolean lock, int len);

	int readNext(boolean lock, ICobolVar into);

	void updateBuffer(byte[] b);

	/**
	 * Closes the file if it is open, quietly (end of the run unit, CANCEL).
	 */
	void finalize();
}
