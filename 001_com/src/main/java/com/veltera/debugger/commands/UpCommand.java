package com.veltera.debugger.commands;

/**
 * "up" command 
 */
public class UpCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;

	/** Command ID */
	public static final int ID = 44;

	public static final String SHORT_DESCRIPTION = " : View the next higher stack frame";

	public static final String STRING_ID = "up";

	public static final String HELP_PAGE = "up.html";

	
	public UpCommand() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getId()
	 */
	public int getId() {
		// ID 44, well above the other commands shown; IDs only need to be distinct.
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
		return "";
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getHelpPage()
	 */
	public String getHelpPage() {
		// Returns the help page name defined for this command.
		return HELP_PAGE;
	}
	
	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#isWholeWord()
	 */
	public boolean isWholeWord() {
		return false;
	}
}
