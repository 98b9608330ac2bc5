package com.veltera.io;

/**
 * The INVALID KEY condition (file status 2x): a duplicate key, a missing record.
 */
public class InvalidKeyException extends CobolIOException {
	/**
	 * Builds the exception without setting any status.
	 */
	public InvalidKeyException(int errNum, String extStatus, DataStream ds, int op) {
		// errNum, extStatus, ds and op are passed unchanged to CobolIOException.
		super(errNum, extStatus, ds, op);
	}
}
