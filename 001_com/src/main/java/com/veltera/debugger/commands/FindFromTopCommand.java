/*
 * Describes the "ft" command, which searches from the top for the text it carries. The no-argument
 * constructor leaves text null, so getText returns null for that form. isWholeWord returns true,
 * the same as fb and ff.
 */
package com.veltera.debugger.commands;

public class FindFromTopCommand implements DebugCommand {
	/**
	 * FindFromTop Command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: FindFromTopCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	private String text;
	public static final int ID = 33;
	public static final String SHORT_DESCRIPTION = " : find from top";
	public static final String STRING_ID = "ft";
	public static final String HELP_PAGE = "ft.html";
	/**
	 * A one-line usage ending with the inherited eol; the text argument is required in the syntax
	 * it shows.
	 */
	public static final String USAGE = "usage: ft text" + eol;

	public FindFromTopCommand() {

	}

	public FindFromTopCommand(String txt) {
		this.text = txt;
	}

	public String getText() {
		return text;
	}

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
		return USAGE;
	}

	public String getHelpPage() {
		return HELP_PAGE;
	}

	public boolean isWholeWord() {
		return true;
	}
}
