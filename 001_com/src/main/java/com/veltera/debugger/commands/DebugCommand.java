package com.veltera.debugger.commands;

import java.io.Serializable;

/**
 * One debugger command. Commands travel between the debugger client and the debugged program as
 * serialized objects, which is why every implementor carries serialVersionUID 12.
 */
public interface DebugCommand extends Serializable {

	/**
	 * Line separator used in the usage texts of the commands.
	 */
	String eol = System.getProperty("line.separator", "\n");

	/**
	 * The numeric id of the command (one of the *_COMMAND values of DebuggerConstants).
	 */
	int getId();

	/**
	 * The word typed to give the command, e.g. "break".
	 */
	String getStringId();

	/**
	 * A short description, unlike the full text given by getUsage.
	 */
	String getShortDescription();

	/**
	 * The usage text; its lines are separated by eol.
	 */
	String getUsage();

	/**
	 * Name of the help page of the command, e.g. "break.html".
	 */
	String getHelpPage();

	/**
	 * True when the command word must be typed in full; otherwise any unique prefix selects it.
	 */
	boolean isWholeWord();
}
