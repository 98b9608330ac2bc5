package com.veltera.debugger;

import java.io.Serializable;

/**
 * A breakpoint as the debugger reports it in a DebugResponse. It is Serializable because it travels
 * between the debugger and its client inside commands and responses.
 */
public class Breakpoint implements Serializable {

	/**
	 * One version for all debugger objects, so both ends must be built with the same value.
	 */
	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;
}
