/*
 * Wraps a file path as a debugger command with ID 53 and text ID "_getfile". Its description,
 * usage and help page methods all return empty strings.
 */
package com.veltera.debugger.commands;

public class GetFileCommand implements DebugCommand {
    static final String rcsid = "$Id$";

	private static final long serialVersionUID = 12L;
	public static final int    ID            = 53;
	public static final String STRING_ID     = "_getfile";

	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private String path;
	public GetFileCommand() {}
	public GetFileCommand(String path) {
		this.path = path;
	}
	public String getPath() {
		return this.path;
	}
	public int getId() {
		return ID;
	}
	public String getStringId() {
		return STRING_ID;
	}
	public String getShortDescription(){
		return "";
	}
	public String getUsage(){
		return "";
	}
	public String getHelpPage() {
		return "";
	}
	public boolean isWholeWord() {
		return false;
	}
}
