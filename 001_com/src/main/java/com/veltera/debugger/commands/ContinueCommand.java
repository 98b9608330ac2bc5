/*
 * Describes the "continue" command, ID 1, which takes no arguments. Every getter returns a
 * constant, so an instance carries nothing but its type, and unlike stoff and w@ it reports false
 * from isWholeWord.
 */
package com.veltera.debugger.commands;

public class ContinueCommand implements DebugCommand {
	/**
	 * Continue Command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: ContinueCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int ID = 1;
	public static final String SHORT_DESCRIPTION = " : continue execution until a breakpoint is hit";
	public static final String STRING_ID = "continue";
	public static final String HELP_PAGE = "continue.html";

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
	 * Empty because the command takes no parameters.
	 */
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
