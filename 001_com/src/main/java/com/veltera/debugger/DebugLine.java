package com.veltera.debugger;

import java.io.Serializable;

/**
 * One entry of a program's line table, part of DebugResponse.DebugInfo. It is Serializable because it travels
 * between the debugger and its client inside commands and responses.
 */
public class DebugLine implements Serializable {

	/**
	 * Shared debugger version; client and debugger must use the same value.
	 */
	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;
}
