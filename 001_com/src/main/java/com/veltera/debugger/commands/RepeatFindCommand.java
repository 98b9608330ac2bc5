/*
 * A stateless, parameterless command with ID 34 and text ID "f" that repeats the previous find.
 * Its usage string is empty.
 */
package com.veltera.debugger.commands;

public class RepeatFindCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: RepeatFindCommand.java 14193 2012-07-02 10:24:05Z devuser $";

	public static final int    ID                 = 34;
	public static final String SHORT_DESCRIPTION  = " : repeat find";
	public static final String STRING_ID          = "f";
	public static final String HELP_PAGE          = "f.html";
	public RepeatFindCommand() {}
	public int getId() {
		return ID;
	}
	public String getStringId() {
		return STRING_ID;
	}
	public String getShortDescription(){
		return SHORT_DESCRIPTION;
	}
	public String getUsage(){
		return "";
	}
	public String getHelpPage() {
		return HELP_PAGE;
	}
	/**
	 * Returns true, like LastLineCommand; the other commands shown return false.
	 */
	public boolean isWholeWord() {
		return true;
	}
}
