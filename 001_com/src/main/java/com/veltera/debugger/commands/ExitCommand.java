/*
 * Describes the "exit" command, ID 27, which ends the debug session and takes no arguments. All
 * getters return constants, so any instance is equivalent. The usage text is empty since nothing
 * follows the command word.
 */
package com.veltera.debugger.commands;

public class ExitCommand implements DebugCommand {
	/**
	 * Exit Command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: ExitCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int ID = 27;
	public static final String SHORT_DESCRIPTION = " : exit debug";
	public static final String STRING_ID = "exit";
	public static final String HELP_PAGE = "exit.html";

	public int getId() {
		return ID;
	}

	public String getStringId() {
		return STRING_ID;
	}

	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}

	public String getUsage() {
		return "";
	}

	public String getHelpPage() {
		return HELP_PAGE;
	}

	public boolean isWholeWord() {
		return false;
	}
}
