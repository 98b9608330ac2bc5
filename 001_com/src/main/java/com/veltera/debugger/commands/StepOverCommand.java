/*
 * Describes the next command, which steps one line and steps over calls. It is a fieldless
 * DebugCommand with id 4, keyword next, help page next.html and no usage text.
 */
package com.veltera.debugger.commands;

/**
 * "next" command 
 */
public class StepOverCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: StepOverCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/** Command ID */
	public static final int ID = 4;

	public static final String SHORT_DESCRIPTION = " : step one line (step OVER calls)";

	public static final String STRING_ID = "next";

	public static final String HELP_PAGE = "next.html";

	/**
	 * Nothing to set up; the class holds no state, so any instance is equivalent.
	 */
	public StepOverCommand() {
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
		// Empty because there is no USAGE constant and no argument to describe.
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
