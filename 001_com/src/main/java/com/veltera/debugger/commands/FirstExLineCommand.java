/*
 * Describes the "w0" command, ID 38, which asks for the first executable line and takes no
 * arguments. Each getter returns a constant, and the help page name is the string id plus ".html".
 */
package com.veltera.debugger.commands;

public class FirstExLineCommand implements DebugCommand {
	/**
	 * FirstExecutableLineCommand Command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: FirstExLineCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int ID = 38;
	public static final String SHORT_DESCRIPTION = " : first executable line";
	public static final String STRING_ID = "w0";
	public static final String HELP_PAGE = "w0.html";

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
