/*
 * Describes the infostack command, which displays stack information, as a stateless DebugCommand.
 * Each getter returns a fixed value: id 15, keyword infostack and help page infostack.html.
 */
package com.veltera.debugger.commands;

/**
 * "infostack" command 
 */
public class StackInfoCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: StackInfoCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/** Command ID */
	public static final int ID = 15;

	public static final String SHORT_DESCRIPTION = " : display stack information";

	public static final String STRING_ID = "infostack";

	public static final String HELP_PAGE = "infostack.html";

	/**
	 * The class has no fields, so every instance is interchangeable.
	 */
	public StackInfoCommand() {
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
		// Empty because no USAGE constant is defined and the class has no field to hold an
		// argument.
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
