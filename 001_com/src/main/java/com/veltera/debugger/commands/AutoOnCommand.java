/*
 * Describes the "ston" command, which starts autostep with a delay, and builds its three forms.
 * The constructors give a plain start, Get() gives the query form and Set(delay) gives the form
 * that changes the delay. Callers tell the forms apart with isGet and isSet, since a plain start
 * leaves both flags false.
 */
package com.veltera.debugger.commands;

public class AutoOnCommand implements DebugCommand {
	/**
	 * Auto On 'autostep on' Command
	 */
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: AutoOnCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int ID = 39;
	public static final String SHORT_DESCRIPTION = " : start autostep";
	public static final String STRING_ID = "ston";
	public static final String HELP_PAGE = "ston.html";
	public static final String USAGE = "usage:" + eol + "   ston [delay]" + eol + "or ston -get" + eol + "or ston -set"
			+ " delay";

	public AutoOnCommand() {

	}

	public AutoOnCommand(double delay) {
		this.delay = delay;
	}

	/**
	 * Builds the query form: only get is true, and delay keeps its default of 1.
	 */
	public static AutoOnCommand Get() {
		AutoOnCommand Return = new AutoOnCommand();

		Return.get = true;

		return Return;
	}

	/**
	 * Builds the set form: set is true, get stays false and delay takes the given value, so each
	 * instance has at most one of the two flags.
	 */
	public static AutoOnCommand Set(double delay) {
		AutoOnCommand Return = new AutoOnCommand();

		Return.set = true;

		Return.delay = delay;

		return Return;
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
		return "";
	}

	public String getHelpPage() {
		return HELP_PAGE;
	}

	public boolean isWholeWord() {
		return true;
	}

	public double getDelay() {
		return delay;
	}

	public boolean isGet() {
		return get;
	}

	public boolean isSet() {
		return set;
	}

	/**
	 * Stays at 1 when the no-argument constructor or Get() is used.
	 */
	private double delay = 1;
	private boolean get;
	private boolean set;
}
