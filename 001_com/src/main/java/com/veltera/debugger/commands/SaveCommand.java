/*
 * Represents the writesession command, which saves the debugger session. It holds an optional
 * target file name and reports the fixed id 23, keyword, help page and usage text through the
 * DebugCommand getters.
 */
package com.veltera.debugger.commands;

/**
 * "writesession" debug command
 */
public class SaveCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	static final String rcsid = "$Id: SaveCommand.java 19933 2015-04-29 16:01:49Z dev_user $";

	public static final int ID = 23;

	public static final String SHORT_DESCRIPTION = " : save debugger session";

	public static final String STRING_ID = "writesession";

	public static final String HELP_PAGE = "writesession.html";

	/**
	 * Produces "usage writesession [filename]" plus the inherited eol, with no colon after usage;
	 * the brackets mark the file name as optional.
	 */
	public static final String USAGE = "usage writesession [filename]" + eol;

	/**
	 * Null when the no-argument constructor is used, which matches the optional file name in
	 * USAGE; callers of getFilename must handle null.
	 */
	private String filename;

	public SaveCommand() {
		super();
	}

	public SaveCommand(String filename) {
		super();
		this.filename = filename;
	}

	/**
	 * @return Returns the filename.
	 */
	public String getFilename() {
		return filename;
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
