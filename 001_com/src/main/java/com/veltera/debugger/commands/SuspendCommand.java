/*
 * Describes the pause command as a stateless DebugCommand with id 28. The keyword is pause but the
 * help page is suspend.html, so the help lookup name differs from the keyword.
 */
package com.veltera.debugger.commands;

/**
 * "pause" command 
 */
public class SuspendCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;

	public static final int ID = 28;

	public static final String SHORT_DESCRIPTION = " : pause execution";
	
	public static final String STRING_ID = "pause";

	public static final String HELP_PAGE = "suspend.html";

	/**
	 * No fields to initialise; every instance reports the same constants.
	 */
	public SuspendCommand() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getId()
	 */
	public int getId() {
		return ID;
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getStringId()
	 */
	public String getStringId() {
		return STRING_ID;
	}
	
	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getShortDescription()
	 */
	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getUsage()
	 */
	public String getUsage() {
		// Empty because no USAGE constant is defined and the command carries no arguments.
		return "";
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getHelpPage()
	 */
	public String getHelpPage() {
		return HELP_PAGE;
	}
	
	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#isWholeWord()
	 */
	public boolean isWholeWord() {
		// Constant false, the same answer every command class in this document gives.
		return false;
	}

}
