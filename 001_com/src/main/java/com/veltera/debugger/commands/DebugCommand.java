package com.veltera.debugger.commands;

public interface DebugCommand {
    String eol = null;

    int getId();

    String getStringId();

    boolean isWholeWord();
}
