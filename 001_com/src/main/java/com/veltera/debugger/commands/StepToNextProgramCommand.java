package com.veltera.debugger.commands;

/**
 * Runs until a different program is entered; its string id is "prog".
 */
public class StepToNextProgramCommand implements DebugCommand {

	private static final long serialVersionUID = 21L;
	/**
	 * The id must stay distinct from the other commands' ids.
	 */
	public static final int ID = 56;
	public static final String SHORT_DESCRIPTION = 
		" : continue execution until a new program is reached";
	public static final String STRING_ID = "prog";
	public static final String HELP_PAGE = "prog.html";

	public StepToNextProgramCommand() {
	}
    /**
     * Get the debugger command ID.
     */
	public int getId() {
		return ID;
	}

	/**
	 * Get the String used to issue the debugger command.
     */
	public String getStringId() {
		return STRING_ID;
	}

	/**
	 * Get the help short description.
     */
	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}

	/**
	 * Get the help usage.
	 */
	public String getUsage() {
		return "";
	}

	/**
	 * Get the help page.
	 */
	public String getHelpPage() {
		return HELP_PAGE;
	}

	public boolean isWholeWord() {
		return false;
	}

}
