/*
 * A parameterless command with ID 36 and text ID "wb", described as going to the last line. It has
 * no usage text.
 */
package com.veltera.debugger.commands;

public class LastLineCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public  static final String rcsid 			 = "$Id: LastLineCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int    ID                 = 36;
	public static final String SHORT_DESCRIPTION  = " : last line";
	public static final String STRING_ID          = "wb";
	public static final String HELP_PAGE          = "wb.html";
	public LastLineCommand() {}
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
	 * Returns true, unlike most commands in this package; RepeatFindCommand is the only other
	 * shown that does.
	 */
	public boolean isWholeWord() {
		return true;
	}
}
