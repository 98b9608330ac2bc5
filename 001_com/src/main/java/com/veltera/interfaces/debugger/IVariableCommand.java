package com.veltera.interfaces.debugger;

/**
 * Marks the debugger commands that work on a variable of the program (display, let, monitor,
 * unmonitor, length, offset).
 */
public interface IVariableCommand {
}
