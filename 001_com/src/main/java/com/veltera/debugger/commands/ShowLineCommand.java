/*
 * Describes the line command, which displays the current line. It is a DebugCommand with fixed id
 * 7, keyword, short description and help page, and it holds no state of its own.
 */
package com.veltera.debugger.commands;

/**
 * "line" command 
 */
public class ShowLineCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: ShowLineCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/** Command ID */
	public static final int ID = 7;

	public static final String SHORT_DESCRIPTION = " : display current line";

	public static final String STRING_ID = "line";

	public static final String HELP_PAGE = "line.html";

	public ShowLineCommand() {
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
		// Returns an empty string because this class defines no USAGE constant, so any caller
		// printing usage text gets nothing for this command.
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
