package com.veltera.debugger;

import java.io.Serializable;

/**
 * The condition of a breakpoint ("when variable-name op const"). It is Serializable because it travels
 * between the debugger and its client inside commands and responses.
 */
public class Expression implements Serializable {

	/**
	 * Shared debugger version, so both ends can read each other's expressions.
	 */
	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;
}
