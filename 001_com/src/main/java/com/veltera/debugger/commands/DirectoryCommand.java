/*
 * Describes the "directory" command. With a name it adds dirname to the front of the
 * debug.code_prefix setting. Built with no argument, it asks for the path to be shown, and in that
 * form dirname stays null. A null from getDirectory therefore marks the show form.
 */
package com.veltera.debugger.commands;

public class DirectoryCommand implements DebugCommand {
	/**
	 * Directory Command
	 */
	private static final long serialVersionUID = 12L;
	private String dirname;
	public static final int ID = 46;
	public static final String SHORT_DESCRIPTION = " : Add specified directory to front of 'debug.code_prefix'";
	public static final String STRING_ID = "directory";
	public static final String HELP_PAGE = "directory.html";
	/**
	 * Two lines, one for each form, split by the inherited eol.
	 */
	public static final String USAGE = "usage:" + eol + "   directory dirname"
			+ eol + "or directory (show path)";

	public DirectoryCommand() {

	}

	public DirectoryCommand(String dirname) {
		this.dirname = dirname;
	}

	public String getDirectory() {
		return dirname;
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
		return false;
	}
}
