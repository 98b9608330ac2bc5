/*
 * Represents the tron command, which starts tracing program execution. It carries a trace level
 * and an optional log file name, along with id 17, keyword, usage text and help page.
 */
package com.veltera.debugger.commands;

/**
 * "tron" command 
 */
public class TraceOnCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: TraceOnCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/**
	 * Null when the no-argument constructor is used, or when the caller passes no log file name;
	 * the usage marks it as optional.
	 */
	private String logfile;
	/**
	 * Defaults to 0 with the no-argument constructor; the int constructor stores any value without
	 * a range check.
	 */
	private int traceLevel; 

	/** Command ID */
	public static final int ID = 17;

	public static final String SHORT_DESCRIPTION = " : start tracing program execution";

	public static final String STRING_ID = "tron";

	public static final String HELP_PAGE = "tron.html";

	/**
	 * Gives "usage: tron tracelevel [logfile]" plus the inherited eol.
	 */
	public static final String USAGE = "usage: " + STRING_ID + " tracelevel [logfile]"
			+ eol;

	public TraceOnCommand() {
		super();
	}

	/**
	 * Both values are stored as passed, so a null logfileName reaches getLogfileName unchanged.
	 */
	public TraceOnCommand(int traceLevel, String logfileName) {
		super();
		this.traceLevel = traceLevel;
		this.logfile = logfileName;
	}

	/**
	 * @return Returns the traceLevel.
	 */
	public int getTraceLevel() {
		return traceLevel;
	}

	/**
	 * @return Returns the logfileName.
	 */
	public String getLogfileName() {
		return logfile;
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
