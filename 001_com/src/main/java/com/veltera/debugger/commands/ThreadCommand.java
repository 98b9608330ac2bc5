package com.veltera.debugger.commands;

/**
 * "thread" command 
 */
public class ThreadCommand implements DebugCommand { 

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: ThreadCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/**
	 * Null for the listing form built by the no-argument constructor.
	 */
	private String threadName;
	private boolean listing;
	
	/** Command ID */
	public static final int ID = 16;
	
	public static final String SHORT_DESCRIPTION = " : choose thread to debug";
	
	public static final String STRING_ID = "thread";

	public static final String HELP_PAGE = "thread.html";
	
	public static final String USAGE = "usage:" + eol + "   " + STRING_ID + " threadname" + eol
								+	 "or " + STRING_ID + " " + "-l" + " (to list threads)" + eol;

	/**
	 * Selects the thread to debug by name; the name is not checked here.
	 */
	public ThreadCommand(String name) {
		super();
		this.threadName = name;
	}

	/**
	 * Creates a command that lists the threads.
	 */
	public ThreadCommand() {
		super();
		// Listing form, matching "thread -l"; threadName stays null.
		listing = true;
	}

	/**
	 * @return Returns the threadName.
	 */
	public String getThreadName() {
		return threadName;
	}

	/**
	 * @return Returns the listing.
	 */
	public boolean isListing() {
		// Receivers should check this before reading getThreadName, which is null when true.
		return listing;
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
