/*
 * Describes the "wt" command, ID 35, which asks for the first line, whereas w0 asks for the first
 * executable line. Every getter returns a constant.
 */
package com.veltera.debugger.commands;

public class FirstLineCommand implements DebugCommand {
	/**
	 * FirstLineCommand Command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: FirstLineCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int ID = 35;
	public static final String SHORT_DESCRIPTION = " : first line";
	public static final String STRING_ID = "wt";
	public static final String HELP_PAGE = "wt.html";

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
		return true;
	}
}
