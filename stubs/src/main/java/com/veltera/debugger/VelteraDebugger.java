/*
 * STAND-IN for the debugging engine (VelteraDebugger), which is not part of this project.
 * Nothing in the project calls into it; only DebuggerConstants.DEBUGGER_CLASS names the class,
 * so this stand-in is an empty class with that name.
 */
package com.veltera.debugger;

public class VelteraDebugger {
}
