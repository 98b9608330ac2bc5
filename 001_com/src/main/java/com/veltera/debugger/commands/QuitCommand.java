/*
 * A stateless, parameterless command with ID 21 and text ID "quit" that stops execution. Its usage
 * string is empty.
 */
package com.veltera.debugger.commands;

public class QuitCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: QuitCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int    ID                = 21;
	public static final String SHORT_DESCRIPTION = " : stop execution";
	public static final String STRING_ID         = "quit";
	public static final String HELP_PAGE         = "quit.html";
	public QuitCommand() {}
	public int getId() {
		return ID;
	}
	public String getStringId() {
		return STRING_ID;
	}
	public String getShortDescription(){
		return SHORT_DESCRIPTION;
	}
	/**
	 * Empty, since the command takes no arguments.
	 */
	public String getUsage(){
		return "";
	}
	public String getHelpPage() {
		return HELP_PAGE;
	}
	public boolean isWholeWord() {
		return false;
	}
}
