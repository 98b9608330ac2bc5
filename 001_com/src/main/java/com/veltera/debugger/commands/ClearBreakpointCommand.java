/*
 * Describes the "clear" command. It removes one breakpoint, located by line or paragraph through
 * the inherited fields, or every breakpoint when built with no arguments. In the clear-all form
 * the file, program and path are null and the file index is -1, so isClearAll must be checked
 * before the location is read.
 */
package com.veltera.debugger.commands;

public class ClearBreakpointCommand extends BreakpointCommand {
    /**
     * Clear Breakpoint Command
     */
    private static final long serialVersionUID = 12L;

    public static final String rcsid = "$Id: ClearBreakpointCommand.java 14193 2012-07-02 10:24:05Z devuser $";

    private boolean clearAll;

    public ClearBreakpointCommand(int line, String file, int fileIndex,
                                  String prog, String path) {
        super(line, file, fileIndex, prog, path);
    }

    public ClearBreakpointCommand(String par, String file, int fileIndex,
                                  String prog, String path) {
        super(par, file, fileIndex, prog, path);
    }

    public ClearBreakpointCommand() {
        super(0, null, -1, null, null);
        this.clearAll = true;
    }

    public boolean isClearAll() {
        return clearAll;
    }

    public int getId() {
        return ID;
    }

    public static final int ID = 9;

    public static final String STRING_ID = "clear";

    public static final String SHORT_DESCRIPTION = " : clear breakpoint at a line or in a method (-a clear all bps)";

    /**
     * Built once from the eol separator inherited through DebugCommand, with each of the two forms
     * on its own line and a trailing line end.
     */
    public static final String USAGE = "usage:" + BreakpointCommand.eol
            + "   clear line-number|paragraph [cobol-file]"
            + BreakpointCommand.eol
            + "or clear -a (to clear all breakpoints)"
            + BreakpointCommand.eol;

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

    public static final String HELP_PAGE = "clear.html";

    public boolean isWholeWord() {
        return false;
    }
}
