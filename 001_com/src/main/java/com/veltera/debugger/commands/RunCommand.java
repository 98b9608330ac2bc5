/*
 * Describes the run command as a value object. It carries an optional array of program arguments
 * and reports its fixed id 2, keyword, help page and usage text through the DebugCommand getters.
 * Nothing here starts execution; whoever handles the command reads getArgs after building it.
 */
package com.veltera.debugger.commands;

/**
 * "run" command 
 */
public class RunCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: RunCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/** Command ID */
	public static final int ID = 2;

	public static final String SHORT_DESCRIPTION = " : start execution";

	public static final String STRING_ID = "run";

	public static final String HELP_PAGE = "run.html";

	/**
	 * Built once at class load from STRING_ID and the inherited eol, giving "usage: run [arg1 ...
	 * argN]" followed by the line ending.
	 */
	public static final String USAGE = "usage: " + STRING_ID + " [arg1 ... argN]"
			+ eol;

	/**
	 * Stays null when the no-argument constructor is used, so readers of getArgs must handle null
	 * as well as an empty array.
	 */
	private String[] args;

	public RunCommand() {
		super();
	}

	public RunCommand(String[] args) {
		super();
		// Only the array reference is stored, so later changes the caller makes to that array show
		// through getArgs.
		this.args = args;
	}

	/**
	 * @return Returns the args.
	 */
	public String[] getArgs() {
		return args;
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getId()
	 */
	public int getId() {
		return ID;
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getStringId()
	 */
	public String getStringId() {
		return STRING_ID;
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getShortDescription()
	 */
	public String getShortDescription() {
		return SHORT_DESCRIPTION;
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getUsage()
	 */
	public String getUsage() {
		return USAGE;
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getHelpPage()
	 */
	public String getHelpPage() {
		return HELP_PAGE;
	}
	
	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#isWholeWord()
	 */
	public boolean isWholeWord() {
		return false;
	}
}
