/*
 * Represents the step command, which runs n statements. It stores the statement count, defaulting
 * to 1, and reports id 3, keyword step and help page step.html through DebugCommand.
 */
package com.veltera.debugger.commands;

/**
 * "step" command 
 */
public class StepIntoCommand implements DebugCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: StepIntoCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/** Command ID */
	public static final int ID = 3;

	public static final String SHORT_DESCRIPTION = " : execute n statements";

	public static final String STRING_ID = "step";

	public static final String HELP_PAGE = "step.html";

	/**
	 * A "usage:" line, the inherited eol, then "   step [n]" and eol, marking the count as
	 * optional.
	 */
	public static final String USAGE = "usage:" + eol 
									+ "   " + STRING_ID + " [n]" + eol;

	/**
	 * Defaults to 1, so the no-argument constructor means a single statement. The int constructor
	 * replaces it without a range check, so 0 or a negative value passes through unchanged.
	 */
	private int stepNumber = 1;

	public StepIntoCommand() {
		super();
	}

	public StepIntoCommand(int n) {
		super();
		stepNumber = n;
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

	/**
	 * Returns 1 for new StepIntoCommand() and 5 for new StepIntoCommand(5).
	 */
	public int getStepNumber() {
		return stepNumber;
	}
}
