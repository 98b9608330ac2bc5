package com.veltera.debugger;

import java.io.Serializable;

/**
 * One copy file of a program, part of DebugResponse.DebugInfo. It is Serializable because it travels
 * between the debugger and its client inside commands and responses.
 */
public class DebugCopyFile implements Serializable {

	/**
	 * Shared debugger version; a mismatch makes deserialization fail on the other end.
	 */
	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;
}
