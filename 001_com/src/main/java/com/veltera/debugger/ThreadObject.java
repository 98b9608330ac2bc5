package com.veltera.debugger;

import java.io.Serializable;

/**
 * A thread of the debugged program, as the debugger reports it in a DebugResponse.
 */
public class ThreadObject implements Serializable {

	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;

	private ParagraphObject[] parStack;

	/**
	 * The array is kept, not copied: later changes to it show through getParStack.
	 */
	public ThreadObject(ParagraphObject[] parStack) {
		this.parStack = parStack;
	}

	/**
	 * The paragraph stack of the thread; the last element is the innermost paragraph.
	 */
	public ParagraphObject[] getParStack() {
		return parStack;
	}
}
