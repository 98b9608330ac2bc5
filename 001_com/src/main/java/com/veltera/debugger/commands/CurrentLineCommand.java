/*
 * Describes the "w@" command, ID 37, which asks for the current line and takes no arguments. Every
 * getter returns a constant, and the help page name is the string id followed by ".html".
 */
package com.veltera.debugger.commands;

public class CurrentLineCommand implements DebugCommand {
	/**
	 * CurrentLineCommand command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: CurrentLineCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int ID = 37;
	public static final String SHORT_DESCRIPTION = " : current line";
	public static final String STRING_ID = "w@";
	public static final String HELP_PAGE = "w@.html";

	public int getId() {
		return ID;
	}

	public String getStringId() {
		return STRING_ID;
	}

	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}

	/**
	 * The usage text is empty because there are no parameters.
	 */
	public String getUsage() {
		return "";
	}

	public String getHelpPage() {
		return HELP_PAGE;
	}

	public boolean isWholeWord() {
		return true;
	}
}
