/*
 * Describes the "down" command, ID 45, which takes no arguments. Every getter returns a constant,
 * so instances are interchangeable. The usage string is empty because no parameters follow the
 * word, and isWholeWord returns false.
 */
package com.veltera.debugger.commands;

public class DownCommand implements DebugCommand {
	// Down command. Command to move the debugger focus one level down the stack
	private static final long serialVersionUID = 12L;

	public static final int ID = 45;

	public static final String SHORT_DESCRIPTION = " : View the next lower stack frame";

	public static final String STRING_ID = "down";

	public static final String HELP_PAGE = "down.html";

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
