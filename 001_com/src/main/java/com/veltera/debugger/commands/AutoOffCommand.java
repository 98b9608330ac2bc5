/*
 * Describes the "stoff" command, which stops autostep and takes no arguments. Every getter returns
 * a fixed constant, so any two instances are interchangeable and the command is known only by ID
 * 40 or the string "stoff".
 */
package com.veltera.debugger.commands;

public class AutoOffCommand implements DebugCommand {
	/**
	 * Auto Off 'autostep off' Command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: AutoOffCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int ID = 40;
	public static final String SHORT_DESCRIPTION = " : stop autostep";
	public static final String STRING_ID = "stoff";
	public static final String HELP_PAGE = "stoff.html";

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
		// The usage text is empty because nothing follows the command word.
		return "";
	}

	public String getHelpPage() {
		return HELP_PAGE;
	}

	public boolean isWholeWord() {
		return true;
	}
}
