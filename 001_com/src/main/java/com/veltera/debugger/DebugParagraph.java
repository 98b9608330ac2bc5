package com.veltera.debugger;

import java.io.Serializable;

/**
 * One entry of a program's paragraph table, part of DebugResponse.DebugInfo. It is Serializable because it travels
 * between the debugger and its client inside commands and responses.
 */
public class DebugParagraph implements Serializable {

	/**
	 * Shared debugger version; a different value on either end fails deserialization.
	 */
	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;
}
