package com.veltera.debugger;

/**
 * Raised for an error in a debugger command; the error code is one of the result codes of
 * DebuggerConstants (e.g. SYNTAX_ERROR, UNKNOWN_COMMAND, AMBIGUOUS_COMMAND).
 */
public class DebuggerException extends Exception {

	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;

	private int errorCode;

	/**
	 * No detail text: getMessage then returns null, and only the code tells the error.
	 */
	public DebuggerException(int errorCode) {
		this(errorCode, null);
	}

	/**
	 * The message carries the detail, e.g. the unknown word or the list of candidates.
	 */
	public DebuggerException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * One of the DebuggerConstants result codes, as given to the constructor.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
