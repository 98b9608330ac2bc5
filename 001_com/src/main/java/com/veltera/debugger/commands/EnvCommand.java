/*
 * Describes the "env" command, which prints the environment variable held in envname. The
 * no-argument constructor leaves envname null, so getEnvName returns null for that form. The usage
 * text asks for exactly one name.
 */
package com.veltera.debugger.commands;

public class EnvCommand implements DebugCommand {
	/**
	 * Environment Variable Command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: EnvCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	private String envname;
	public static final int ID = 26;
	public static final String SHORT_DESCRIPTION = " : print the value of the environment variable";
	public static final String STRING_ID = "env";
	public static final String HELP_PAGE = "env.html";
	/**
	 * Ends with eol, so the usage text finishes on a new line.
	 */
	public static final String USAGE = "usage:" + eol
			+ "   env property-name" + eol;

	public EnvCommand() {

	}

	public EnvCommand(String name) {
		this.envname = name;
	}

	public String getEnvName() {
		return envname;
	}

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
		return USAGE;
	}

	public String getHelpPage() {
		return HELP_PAGE;
	}

	public boolean isWholeWord() {
		return false;
	}
}
