/*
 * Represents the to command, which continues execution until a given line is reached. The
 * three-argument constructor records the line number, file name and file index, and the getters
 * hand them back alongside id 12, keyword to, usage text and help page.
 */
package com.veltera.debugger.commands;

/**
 * "to" command 
 */
public class StepToCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: StepToCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/**
	 * These three fields stay 0, null and 0 when the no-argument constructor is used.
	 */
	private int lineNo;
	private String filename;
	private int fileIndex;

	/** Command ID */
	public static final int ID = 12;

	public static final String SHORT_DESCRIPTION = " : continue execution until the given line number is reached";

	public static final String STRING_ID = "to";

	public static final String HELP_PAGE = "to.html";

	/**
	 * Reads "usage:", eol, then "   to line-number [file-name]" and eol. The file name is
	 * optional, so filename may be null while lineNo is set.
	 */
	public static final String USAGE = "usage:" + eol + "   " + STRING_ID + " line-number [file-name]"
			+ eol;

	public StepToCommand() {
		super();
	}

	/**
	 * Values are stored without checks; the file index is kept separately from the file name and
	 * returned as given by getFileIndex.
	 */
	public StepToCommand(int lineNo, String filename, int fileIndex) {
		super();
		this.lineNo = lineNo;
		this.filename = filename;
		this.fileIndex = fileIndex;
	}

	/**
	 * @return Returns the fileIndex.
	 */
	public int getFileIndex() {
		return fileIndex;
	}
	
	/**
	 * @return Returns the lineNo.
	 */
	public int getLineNumber() {
		return lineNo;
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
