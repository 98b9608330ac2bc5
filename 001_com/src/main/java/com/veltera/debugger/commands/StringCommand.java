package com.veltera.debugger.commands;

/**
 * String command (HIDDEN COMMAND) 
 */
public class StringCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: StringCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	private String cmdString;
	/**
	 * Supplied by the caller rather than fixed, so one class can stand for many hidden commands.
	 */
	private int id;

	public StringCommand(String s, int id) {
		super();
		this.cmdString = s;
		this.id = id;
	}

	/**
	 * @return Returns the cmdString.
	 */
	public String getString() {
		// Raw command text as given to the constructor.
		return cmdString;
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getId()
	 */
	public int getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getStringId()
	 */
	public String getStringId() {
		// Empty because the command is hidden and has no command word of its own.
		return "";
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getShortDescription()
	 */
	public String getShortDescription() {
		return "";
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getUsage()
	 */
	public String getUsage() {
		return "";
	}

	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#getHelpPage()
	 */
	public String getHelpPage() {
		// Empty; hidden commands have no help page.
		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.veltera.debugger.commands.DebugCommand#isWholeWord()
	 */
	public boolean isWholeWord() {
		return false;
	}
}
