/*
 * Describes the "gc" command, ID 24, which asks the debugger to force a garbage collection and
 * takes no arguments. Every getter returns a constant, so the command carries nothing beyond its
 * type, and isWholeWord returns false.
 */
package com.veltera.debugger.commands;

public class GCCommand implements DebugCommand {
	/**
	 * Garbage Collector Command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: GCCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int ID = 24;
	public static final String SHORT_DESCRIPTION = " : force garbage collector";
	public static final String STRING_ID = "gc";
	public static final String HELP_PAGE = "gc.html";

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
