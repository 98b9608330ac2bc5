package com.veltera.rts;

/**
 * The output side of a device file (DeviceFile.Output is the default one). Every int method
 * returns 1 when it worked and 0 on error, getCobErrno() then giving the runtime error; open
 * may also return -1, worked with a warning in getCobErrno().
 */
public interface DynamicOutput {

	/**
	 * A return of -1 still leaves the file open. Read the warning from getCobErrno rather than
	 * treating it as a failure.
	 */
	int open(String path, int lockType, int maxRec, int minRec, boolean binary,
			boolean append, boolean lineSequential, boolean optional, boolean assignExt);

	int close();

	int flush();

	int getCobErrno();

	void setMinRecSize(int minRecSize);

	/**
	 * One char, or one byte on a binary stream.
	 */
	int write(int c);

	int write(ICobolVar record, int len, boolean strip);

	int writeAdvancing(int kind, int lines, ICobolVar record, int len, int opts);

	int remove(java.io.File file);
}
