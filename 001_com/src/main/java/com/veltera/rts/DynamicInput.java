package com.veltera.rts;

import java.io.IOException;

/**
 * The input side of a device file (com.veltera.io.DeviceFile): a disk file, a pipe or a standard
 * stream read by lines, chars or bytes. open and close return 1 when they succeeded and 0 on
 * error; getCobErrno then gives the runtime error number.
 */
public interface DynamicInput {
	int open(String path, int lock, int maxRecordSize, int minRecordSize,
			boolean binary, boolean lineSequential, boolean optional, boolean assignExt);

	/**
	 * The next line without its terminator, or null at the end.
	 */
	String readLine() throws IOException;

	int read(char[] buffer, int offset, int len) throws IOException;

	int read(byte[] buffer, int offset, int len) throws IOException;

	int close();

	/**
	 * Meaningful after open or close returned 0. The read methods throw IOException instead of
	 * returning a status.
	 */
	int getCobErrno();
}
