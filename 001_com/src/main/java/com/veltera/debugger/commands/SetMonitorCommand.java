/*
 * Holds a parsed monitor request for the monitor keyword, id 13. Which fields are filled depends
 * on the constructor: a variable with class name and hexadecimal flag, a variable with class name
 * and property name, an environment name, or nothing for the listing form. Fields a constructor
 * does not set keep their defaults (null or false), so consumers tell the forms apart by isListing
 * and by which getters return null. Every non-listing form also carries a Condition and an enabled
 * flag.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.Condition;
import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;

/**
 * "monitor" debug command 
 */
public class SetMonitorCommand implements DebugCommand, IVariableCommand {

	private static final long serialVersionUID = 12L;
	static final String rcsid = "$Id: SetMonitorCommand.java 23176 2017-01-19 08:20:25Z dev_user $";

	public static final int ID = 13;

	public static final String SHORT_DESCRIPTION = " : set a monitor on a specified variable (-l print list of monitors)";

	public static final String STRING_ID = "monitor";

	public static final String HELP_PAGE = "monitor.html";

	/**
	 * Four alternative forms joined with eol. The first monitors a variable, with optional -d and
	 * -x. The second monitors a property on a control or window, named with prop or property. The
	 * third monitors an environment entry via -env. The last, -l, lists monitors.
	 */
	public static final String USAGE = " usage:" + eol 
	+ "   " + STRING_ID + " ["+ "-d" +"] [" + "-x" + "] variable-name [when [=|!=|<|>|<=|>= const]|always|never]" + eol
	+ "or " + STRING_ID + " ["+ "-d" +"] control-name|control-handle|window-handle " + "prop" + "|" + "property" + " property-name [when [=|!=|<|>|<=|>= const]|always|never]" + eol
	+ "or " + STRING_ID + " ["+ "-d" +"] " + "-env" + " env-name" + eol
	+ "or " + STRING_ID + " "+ "-l" + " (to list monitors)" + eol;

	private VarName varname;
	private String propertyName;
	private String className;
	/**
	 * Set only by the first constructor; the property, environment and listing forms leave it
	 * false.
	 */
	private boolean hexadecimal;
	private String envName;
	private Condition condition;
	private boolean listing;
	private boolean enabled;
	

	/**
	 * Variable form: propertyName and envName stay null.
	 */
	public SetMonitorCommand(VarName varName, String className, boolean hexadecimal, Condition condition, boolean enabled) {
		super();
		this.varname = varName;
		this.className = className;
		this.hexadecimal = hexadecimal;
		this.condition = condition;
		this.enabled = enabled;
	}

	/**
	 * Property form: hexadecimal stays false and envName stays null.
	 */
	public SetMonitorCommand(VarName varName, String className, String propertyName, Condition condition, boolean enabled) {
		super();
		this.varname = varName;
		this.className = className;
		this.propertyName = propertyName;
		this.condition = condition;
		this.enabled = enabled;
	}


	/**
	 * Environment form: varname, className and propertyName stay null, and hexadecimal is false.
	 */
	public SetMonitorCommand(String envName, Condition condition, boolean enabled) {
		super();
		this.condition = condition;
		this.envName = envName;
		this.enabled = enabled;
	}

	/**
	 * Creates a command that lists the monitors.
	 */
	public SetMonitorCommand() {
		// Listing form: every other field stays null or false, including enabled and condition.
		super();
		listing = true;
	}

	/**
	 * @return Returns the varname.
	 */
	public VarName getVarName() {
		return varname;
	}

	/**
	 * @return Returns the property.
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * @return Returns the class name.
	 */
	public String getClassName() {
		return className;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return Returns the hexadecimal.
	 */
	public boolean isHexadecimal() {
		return hexadecimal;
	}

	/**
	 * @return Returns the envName.
	 */
	public String getEnvName() {
		return envName;
	}

	
	/**
	 * @return Returns Condition expression.
	 */
	public Condition getCondition() {
		return condition;
	}
	

	/**
	 * @return Returns the listing.
	 */
	public boolean isListing() {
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
