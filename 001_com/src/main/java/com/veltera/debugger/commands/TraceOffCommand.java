/*
 * Describes the troff command, which stops tracing program execution. It is a fieldless
 * DebugCommand with id 18, keyword troff, help page troff.html and no usage text.
 */
package com.veltera.debugger.commands;

/**
 * "troff" command 
 */
public class TraceOffCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: TraceOffCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/** Command ID */
	public static final int ID = 18;

	public static final String SHORT_DESCRIPTION = " : stop tracing program execution";

	public static final String STRING_ID = "troff";

	public static final String HELP_PAGE = "troff.html";

	/**
	 * Nothing to initialise; the command carries no parameters.
	 */
	public TraceOffCommand() {
		super();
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
		// Empty because no USAGE constant is defined here and the class has no argument fields.
		return "";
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
