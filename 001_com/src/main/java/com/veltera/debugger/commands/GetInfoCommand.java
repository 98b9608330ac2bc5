/*
 * Packs an integer code and an optional class name into a debugger command with ID 30 and text ID
 * "_getinfo". Its description, usage and help page methods all return empty strings.
 */
package com.veltera.debugger.commands;

public class GetInfoCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: GetInfoCommand.java 14193 2012-07-02 10:24:05Z devuser $";

	private int code;
	private String className;
	public static final int ID = 30;
	public static final String STRING_ID = "_getinfo";
	public GetInfoCommand() {}
	/**
	 * Delegates to the two-argument constructor with a null class name, so getClassName returns
	 * null for this form.
	 */
	public GetInfoCommand(int c) {
		this(c,null);
	}
	public GetInfoCommand(int c,String cls) {
		this.code = c;
		this.className = cls;
	}
	public int getCode() {
		return this.code;
	}
	public String getClassName() {
		return this.className;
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
