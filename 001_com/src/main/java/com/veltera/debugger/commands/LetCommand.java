/*
 * Describes an assignment in one of three forms: a variable set from a value, optionally given in
 * hex; a named property set on a variable-addressed target; or an environment variable set to a
 * value. Each constructor fills only the fields of its form and leaves the others null or false.
 * Consumers can therefore tell the form from which getters return non-null.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;

public class LetCommand implements DebugCommand,IVariableCommand {
	private static final long serialVersionUID = 12L;
    static final String rcsid = "$Id: LetCommand.java 23176 2017-01-19 08:20:25Z devuser $";

	public static final int    ID                = 6;
	public static final String SHORT_DESCRIPTION = " : assign new value to variable";
    public static final String STRING_ID         = "let";
    public static final String HELP_PAGE         = "let.html";
    /**
     * Lists three syntaxes, matching the three value-taking constructors.
     */
    public static final String USAGE             =
    	" usage:" + eol +
    	"   " + STRING_ID + " [" + "-x" + "] variable-name = value" + eol +
    	"or " + STRING_ID +
		" control-name|control-handle|window-handle " + "prop" + "|" + "property" +
		" property-name = property-value" + eol +
		"or " + STRING_ID + " " + "-env" + " env-name = value";

    private VarName varname;
    private String propertyName;
    private String envName;
    private boolean hexadecimal;
    private String value;

    public LetCommand() {}

	/**
	 * Plain variable form: propertyName and envName stay null.
	 */
	public LetCommand(VarName vn,boolean hex,String val) {
		this.varname = vn;
		this.hexadecimal = hex;
		this.value = val;
	}

	/**
	 * Property form: hexadecimal stays false and envName stays null.
	 */
	public LetCommand(VarName vn,String propName,String val) {
		this.varname = vn;
		this.propertyName = propName;
		this.value = val;
	}

	/**
	 * Environment form: varname and propertyName are null.
	 */
	public LetCommand(String envName,String val) {
		this.envName = envName;
		this.value = val;
	}

	public String getEnvName() {
		return this.envName;
	}

	public VarName getVarName() {
		return this.varname;
	}

	public String getPropertyName() {
		return this.propertyName;
	}

	public boolean acceptAsHex() {
		return this.hexadecimal;
	}

	public String getNewValue() {
		return this.value;
	}

	public int getId() {
		return ID;
	}
	public String getStringId() {
		return STRING_ID;
	}
	public String getShortDescription(){
		return SHORT_DESCRIPTION;
	}
	public String getUsage(){
		return USAGE;
	}
	public String getHelpPage() {
		return HELP_PAGE;
	}
	public boolean isWholeWord() {
		return false;
	}
}
