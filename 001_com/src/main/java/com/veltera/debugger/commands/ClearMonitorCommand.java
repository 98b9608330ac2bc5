/*
 * Describes the "unmonitor" command. It removes a watch on a variable, on a property of a control
 * or window, on an environment variable, or on all monitors at once. Each constructor fills only
 * the fields of its own form and leaves the rest null or false. The form can therefore be told
 * from which getter returns a value: isClearAll, getEnvName, or getVarName with its class and
 * property.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;

public class ClearMonitorCommand implements DebugCommand, IVariableCommand {
    /**
     * Clear Monitor Command
     */
    private static final long serialVersionUID = 12L;
    public static final String rcsid = "$Id: ClearMonitorCommand.java 23176 2017-01-19 08:20:25Z devuser $";
    public static final int ID = 14;
    public static final String SHORT_DESCRIPTION = " : clear the monitor on a specified variable";
    public static final String STRING_ID = "unmonitor";
    public static final String HELP_PAGE = "unmonitor.html";
    /**
     * Lists the four accepted forms (variable, control property, -env and -a), one per line,
     * joined with the inherited eol.
     */
    public static final String USAGE = " usage:" +
        eol + "   unmonitor variable-name"
        + eol +
        "or unmonitor control-name|control-handle|window-handle "
        + "prop"
        + "|"
        + "property"
        + " property-name"
        + eol + "or unmonitor " + "-env"
        + " env-name" + eol + "or unmonitor " + "-a"
        + " (to clear all monitors)" + eol;

    private VarName varname;

    private String propertyName;

    private String className;

    private String envName;

    private boolean clearAll;

    /**
     * Variable or property form; envName stays null and clearAll stays false.
     */
    public ClearMonitorCommand(VarName vn, String cls, String prop) {
        this.varname = vn;
        this.className = cls;
        this.propertyName = prop;
    }

    /**
     * Environment form, from "unmonitor -env name"; the variable, class and property stay null.
     */
    public ClearMonitorCommand(String envProp) {
        this.envName = envProp;
    }

    /**
     * Clear-all form, from "unmonitor -a"; every other field stays null.
     */
    public ClearMonitorCommand() {
        this.clearAll = true;
    }

    public VarName getVarName() {
        return varname;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getClassName() {
        return className;
    }

    public String getEnvName() {
        return envName;
    }

    public boolean isClearAll() {
        return clearAll;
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
