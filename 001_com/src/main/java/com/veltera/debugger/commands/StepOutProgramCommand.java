/*
 * Describes the outprog command, which steps out of the current program back to its caller. It is
 * a fieldless DebugCommand with id 11, keyword outprog, help page outprog.html and an empty usage
 * string.
 */
package com.veltera.debugger.commands;

/**
 * "outprog" command 
 */
public class StepOutProgramCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: StepOutProgramCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/** Command ID */
	public static final int ID = 11; 

	public static final String SHORT_DESCRIPTION = " : step out of the current program and return back to the caller";

	public static final String STRING_ID = "outprog";

	public static final String HELP_PAGE = "outprog.html";

	/**
	 * Nothing to initialise; every instance reports the same constants.
	 */
	public StepOutProgramCommand() {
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
		// Empty because no USAGE constant is defined; the class carries no argument fields.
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
		return false;
	}
}
