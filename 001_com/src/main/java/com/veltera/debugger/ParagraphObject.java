package com.veltera.debugger;

import java.io.Serializable;

/**
 * One entry of a thread's paragraph stack, as the debugger reports it in a DebugResponse.
 */
public class ParagraphObject implements Serializable {

	/**
	 * The same version as every other debugger object, so the client and the debugger can
	 * deserialize each other's objects.
	 */
	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;

	private String progName;

	public ParagraphObject(String progName) {
		this.progName = progName;
	}

	/**
	 * Name of the program the paragraph belongs to.
	 */
	public String getProgName() {
		return progName;
	}
}
