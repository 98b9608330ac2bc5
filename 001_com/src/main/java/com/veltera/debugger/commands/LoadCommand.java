/*
 * Requests loading of a debugger session, with ID 22 and text ID "readsession". It carries an
 * optional file name.
 */
package com.veltera.debugger.commands;

public class LoadCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public  static final String rcsid 			 = "$Id: LoadCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int    ID                = 22;
    public static final String SHORT_DESCRIPTION = " : load debugger session";
	public static final String STRING_ID         = "readsession";
	public static final String HELP_PAGE         = "readsession.html";
	/**
	 * A single-line usage ending in eol, unlike the multi-line usages of other commands.
	 */
	public static final String USAGE             = "usage: " + STRING_ID + " [filename]" + eol;

    /**
     * Null when built with the no-argument constructor, which matches the bracketed, optional
     * filename in USAGE.
     */
    private String filename;
    public LoadCommand() {}
	public LoadCommand(String fn) {
		this.filename = fn;
	}
	public String getFilename() {
		return this.filename;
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
