/*
 * Carries the name of a variable whose offset is to be displayed, under ID 55 and text ID
 * "offset". It implements IVariableCommand besides DebugCommand and has the same shape as
 * LengthCommand.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;

public class OffsetCommand implements DebugCommand, IVariableCommand {
	private static final long serialVersionUID = 12L;
	static final String rcsid = "$Id: OffsetCommand.java 23197 2017-01-20 13:11:55Z devuser $";
	/**
	 * Null when built with the no-argument constructor.
	 */
	private VarName varname;
	public static final int ID = 55;
	public static final String SHORT_DESCRIPTION = " : display offset of variable";
	public static final String STRING_ID = "offset";
	public static final String HELP_PAGE = "offset.html";
	/**
	 * Assembled from eol and STRING_ID, so renaming STRING_ID also updates the usage text.
	 */
	public static final String USAGE = "usage:" + eol + "   " + STRING_ID + " variable-name";

	public OffsetCommand() {}

	public OffsetCommand(VarName vn) {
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
