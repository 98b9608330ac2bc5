package com.veltera.rts;

/**
 * Raised by a division by zero when veltera.checkdiv is 1 (runtime error 28).
 */
public class DivideByZeroException extends VelteraRuntimeException {
	private static final long serialVersionUID = 1L;

	public DivideByZeroException() {
		// Runtime error 28, with no message text of its own.
		super(28, "");
	}
}
