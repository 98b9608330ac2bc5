package com.veltera.io;

/**
 * The AT END condition of a read (file status 1x).
 */
public class AtEndException extends CobolIOException {
	/**
	 * Builds the exception for error 110 (end of file) without setting any status.
	 */
	public AtEndException(DataStream ds, int op) {
		// Only builds the exception: unlike get, it sets no file status and does not throw.
		this(110, ds, op);
	}

	/**
	 * Package-private so that CobolIOException can keep the original error number.
	 */
	AtEndException(int errNum, DataStream ds, int op) {
		super(errNum, null, ds, op);
	}

	/**
	 * Sets the status "10" on ds and throws the AT END condition.
	 */
	public static void get(DataStream ds, int op) {
		CobolIOException.get(110, null, ds, op);
	}
}
