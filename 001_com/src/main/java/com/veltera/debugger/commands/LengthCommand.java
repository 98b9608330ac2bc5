/*
 * Carries the name of a variable whose length is to be displayed, under ID 54 and text ID
 * "length". Besides DebugCommand it implements IVariableCommand, and it exposes the name through
 * getVarName.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;

public class LengthCommand implements DebugCommand, IVariableCommand {
	private static final long serialVersionUID = 12L;
	static final String rcsid = "$Id: LengthCommand.java 23197 2017-01-20 13:11:55Z devuser $";
	/**
	 * Null when built with the no-argument constructor.
	 */
	private VarName varname;
	public static final int ID = 54;
	public static final String SHORT_DESCRIPTION = " : display length of variable";
	public static final String STRING_ID = "length";
	public static final String HELP_PAGE = "length.html";
	/**
	 * Assembled from eol and STRING_ID, so renaming STRING_ID also updates the usage text.
	 */
	public static final String USAGE = "usage:" + eol + "   " + STRING_ID + " variable-name";

	public LengthCommand() {}

	public LengthCommand(VarName vn) {
		this.varname = vn;
	}

	public VarName getVarName() {
		return this.varname;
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
		return USAGE;
	}

	public String getHelpPage() {
		return HELP_PAGE;
	}

	public boolean isWholeWord() {
		return false;
	}

}
