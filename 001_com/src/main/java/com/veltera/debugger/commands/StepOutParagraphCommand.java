/*
 * Describes the outpar command, which steps out of the current paragraph. It is a DebugCommand
 * with no fields, id 10, keyword outpar, help page outpar.html and no usage text.
 */
package com.veltera.debugger.commands;

/**
 * "outpar" command 
 */
public class StepOutParagraphCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: StepOutParagraphCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/** Command ID */
	public static final int ID = 10; 

	public static final String SHORT_DESCRIPTION = " : step out of the current paragraph";

	public static final String STRING_ID = "outpar";

	public static final String HELP_PAGE = "outpar.html";

	/**
	 * Nothing to initialise; the class has no fields, so every instance behaves the same.
	 */
	public StepOutParagraphCommand() {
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
		// Empty because no USAGE constant exists and the class has no field to hold an argument.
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
