/*
 * Holds the optional name of the command whose help is wanted, under ID 20 and text ID "help",
 * plus usage text and a help page name. Unlike most command classes here, the target can be
 * changed after construction through setCommand.
 */
package com.veltera.debugger.commands;

public class HelpCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: HelpCommand.java 14193 2012-07-02 10:24:05Z devuser $";

	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private String command;
	public static final int    ID                 = 20;
	public static final String SHORT_DESCRIPTION  = " : show help";
    public static final String STRING_ID          = "help";
    public static final String HELP_PAGE          = "help.html";
    /**
     * Built from the eol separator of DebugCommand; the usage shows "?" as an alternative spelling
     * of the command.
     */
    public static final String USAGE              = 
    	"usage:" + eol +
    	"   " + STRING_ID + "|?" + " [command]";

	public HelpCommand() {}
	public HelpCommand(String command) {
		this.command = command;
	}
	public String getCommand() {
		return this.command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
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
		return USAGE;
	}
	public String getHelpPage() {
		return HELP_PAGE;
	}
	public boolean isWholeWord() {
		return false;
	}
}
