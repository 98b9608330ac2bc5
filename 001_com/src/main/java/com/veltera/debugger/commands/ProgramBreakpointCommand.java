/*
 * Requests a breakpoint at the start of a named program, with an enabled flag, under ID 19 and
 * text ID "b0". It has the same shape as MethodBreakpointCommand but holds a program name instead
 * of a method string.
 */
package com.veltera.debugger.commands;

public class ProgramBreakpointCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: ProgramBreakpointCommand.java 14193 2012-07-02 10:24:05Z devuser $";

	private String progName;
    /**
     * False with the no-argument constructor, where progName is also null.
     */
    private boolean enabled;
	public static final int    ID                = 19;
	public static final String SHORT_DESCRIPTION = " : set a breakpoint at the start of 'classname'";
	public static final String STRING_ID         = "b0";
	public static final String HELP_PAGE         = "b0.html";
	/**
	 * The bracketed -d option in the usage matches the boolean passed to the two-argument
	 * constructor.
	 */
	public static final String USAGE             = 
			"usage:" + eol +
			"   " + STRING_ID + " [" + "-d" + "] progname" + eol; 
	public ProgramBreakpointCommand() {}
	public ProgramBreakpointCommand(String name,boolean en) {
		this.progName = name;
		this.enabled = en;
	}
	public String getProgName() {
		return this.progName;
	}
	public boolean isEnabled() {
		return this.enabled;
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
