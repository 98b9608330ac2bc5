/*
 * Bundles several commands so they travel as one command. getId returns
 * DebuggerConstants.COMPOSITE_COMMAND rather than a local ID, and the text getters return
 * placeholder strings because the bundle has no typed name of its own.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.DebuggerConstants;

import java.util.Vector;

public class CompositeCommand implements DebugCommand {
    static final String rcsid = "$Id: CompositeCommand.java 19933 2015-04-29 16:01:49Z devuser $";

	/**
	 * Composite command, a command including many commands
	 */
    private static final long serialVersionUID = 12L;

    // The list of commands
    private Vector commandList;

    /**
     * Keeps the given Vector itself rather than a copy, so later changes made by the caller show
     * up in getCommandList.
     */
    public CompositeCommand(Vector commandList) {
        this.commandList = commandList;
    }

    public Vector getCommandList() {
        return commandList;
    }

	public String getStringId() {
		return "???";
	}

	public String getShortDescription() {
		return "???";
	}

	public String getUsage() {
		return "???";
	}

	public String getHelpPage() {
		return "???";
	}

	public boolean isWholeWord() {
		return false;
	}

	public int getId() {
		return DebuggerConstants.COMPOSITE_COMMAND;
	}

}
