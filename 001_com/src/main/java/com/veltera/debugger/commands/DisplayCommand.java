/*
 * Describes the "display" command. It asks for the value of a variable, a property of a control or
 * window, an environment variable, or the class version. Each constructor fills the fields of one
 * form. The hex, text and deferral flags can still be changed through setters after construction,
 * so options can be applied once the form is built. The no-argument constructor is the only one
 * that sets displayClassVersion.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;

public class DisplayCommand implements DebugCommand, IVariableCommand {
	/**
	 * Display Command
	 */
	private static final long serialVersionUID = 12L;
	static final String rcsid = "$Id: DisplayCommand.java 23176 2017-01-19 08:20:25Z devuser $";

	private VarName varname;

	private String propertyName;

	private boolean showHex;

	private boolean showText;

	private boolean tree;

	/**
	 * Changed only through its setter; no constructor touches it, so it starts false.
	 */
	private boolean deferredIfNotRunning;

	private boolean displayClassVersion;

	private String envName;

	/**
	 * Class-version form, from "display -classversion"; varname, propertyName and envName stay
	 * null.
	 */
	public DisplayCommand() {
		this.displayClassVersion = true;
	}

	/**
	 * Chains to the hex constructor, then sets the tree flag that "-tree" asks for.
	 */
	public DisplayCommand(VarName vn, boolean hex, boolean tr) {
		this(vn, hex);
		tree = tr;
	}

	/**
	 * Property form; showHex and tree stay false.
	 */
	public DisplayCommand(VarName vn, String propName) {
		this.varname = vn;
		this.propertyName = propName;
	}

	public DisplayCommand(VarName vn, boolean hex) {
		this.varname = vn;
		this.showHex = hex;
	}

	/**
	 * Environment form, from "display -env name"; varname and propertyName stay null.
	 */
	public DisplayCommand(String envProp) {
		this.envName = envProp;
	}

	public VarName getVarName() {
		return varname;
	}

	public String getEnvName() {
		return envName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public boolean displayAsHex() {
		return showHex;
	}

	public void setDisplayAsText(boolean set) {
		this.showText = set;
	}

	public boolean displayAsText() {
		return showText;
	}

	public void setDisplayAsHex(boolean set) {
		this.showHex = set;
	}

	public boolean displayAsTree() {
		return tree;
	}

	public boolean displayClassVersion() {
		return displayClassVersion;
	}

	public boolean isDeferredIfNotRunning() {
		return deferredIfNotRunning;
	}

	public void setDeferredIfNotRunning(boolean deferredIfNotRunning) {
		this.deferredIfNotRunning = deferredIfNotRunning;
	}

	public int getId() {
		return ID;
	}

	public static final int ID = 5;

	public static final String SHORT_DESCRIPTION = " : display value of variable (-x display in base 16)";

	public static final String STRING_ID = "display";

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

	public static final String HELP_PAGE = "display.html";

	/**
	 * Lists the four forms: a variable with optional -tree and -x, a control property, -env, and
	 * -classversion.
	 */
	public static final String USAGE = "usage:" + eol + "   display ["
			+ "-tree" + "] [" + "-x" + "] variable-name" + eol
			+ "or display control-name|control-handle|window-handle "
			+ "prop" + "|" + "property"
			+ " property-name" + eol + "or display " + "-env" + " env-name" + eol
			+ "or display " + "-classversion";
}
