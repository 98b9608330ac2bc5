/*
 * Carries a request for the break keyword, either to set a breakpoint or to list breakpoints.
 * Position data (line or paragraph, file, file index, program and program name) goes up to
 * BreakpointCommand. This class adds only the enabled flag, an optional condition Expression and
 * the listing flag. The four positional constructors differ only in line versus paragraph and in
 * whether a condition is passed; the no-argument constructor builds the listing variant instead.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.Expression;

/**
 * "break" command 
 */
public class SetBreakpointCommand extends BreakpointCommand {

	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: SetBreakpointCommand.java 14193 2012-07-02 10:24:05Z dev_user $";

	/**
	 * True only for the object made by the no-argument constructor; every other constructor leaves
	 * it false, so check isListing before reading position or condition.
	 */
	private boolean listing;
	
	private boolean enabled;

	/**
	 * Null when a constructor without an Expression argument is used, which getCondition treats as
	 * an unconditional breakpoint.
	 */
	private Expression condition;
	
	/** Command ID */
	public static final int ID = 0;

	public static final String STRING_ID = "break";

	public static final String SHORT_DESCRIPTION = " : set a breakpoint at a line or in a method";

	/**
	 * Two alternative forms joined with the inherited eol. The set form takes an optional -d, a
	 * line number or paragraph, an optional file and an optional when clause; the second form is
	 * -l, which lists breakpoints.
	 */
	public static final String USAGE = " usage:" + eol + "   " + STRING_ID + " ["
			+ "-d"
			+ "] line-number|paragraph [cobolfile] [when variable-name [=|!=|<|>|<=|>=] const]" + eol
			+ "or " + STRING_ID + " " + "-l" + " (to list breakpoints)" + eol;

	public static final String HELP_PAGE = "break.html";

	public SetBreakpointCommand(int line, String file,int fileIndex, String prog, boolean enabled,
			String programName) {
		// Line-based form: the paragraph stays with whatever BreakpointCommand sets for this
		// constructor, and condition stays null.
		super(line,file,fileIndex, prog, programName);
		this.enabled = enabled;
	}

	public SetBreakpointCommand(int line, String file,int fileIndex, String prog, boolean enabled,
						String programName, Expression c) {
		super(line,file,fileIndex, prog, programName);
		this.enabled = enabled;
		this.condition = c;
	}

	public SetBreakpointCommand(String paragraph, String file,int fileIndex,  String prog,
		boolean enabled, String programName, Expression condition) {
		// Paragraph-based form: the paragraph name replaces the line number in the superclass
		// call, and the condition may still be null.
		super(paragraph, file,fileIndex,prog,programName);
		this.enabled = enabled;
		this.condition = condition;
	}

	public SetBreakpointCommand(String paragraph, String file,int fileIndex,  String prog,
		boolean enabled, String programName) {
		super(paragraph, file,fileIndex,prog, programName);
		this.enabled = enabled;
	}

	/**
	 * Creates a command that lists the breakpoints.
	 */
	public SetBreakpointCommand() {
		super(0,null,-1,null,null);
		listing = true;
	}

	/**
	 * @return Returns the listing.
	 */
	public boolean isListing() {
		return listing;
	}

	/**
	 * @return True if the breakpoint is enabled, false otherwise
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/*
	 * Return the condition for this breakpoint or null if this breakpoint
	 * is unconditional.
	 */
	public Expression getCondition() {
		return condition;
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
