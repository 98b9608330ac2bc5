/*
 * Gives the client a read-only view of a debugger response: the current and previous source
 * positions, the variable a command resolved, the threads with their paragraph stacks,
 * breakpoints, monitors, variable trees, memory figures and the return code. The interface
 * declares only getters, apart from what IDebugInfo adds, so a client reads the result but cannot
 * change it.
 */
package com.veltera.interfaces.debugger;

import com.veltera.debugger.Breakpoint;
import com.veltera.debugger.ParagraphObject;
import com.veltera.debugger.ThreadObject;
import com.veltera.debugger.Watch;
import com.veltera.debugger.tree.Tree;

import java.io.Serializable;

/**
 * The response of the debugger to a command, as its client reads it. It travels serialized.
 */
public interface IDebugResponseExtension extends Serializable {
	Breakpoint[] getBreakpoints();

	int getCurThreadIdx();

	ThreadObject getCurrentThread();

	long getFreeMemory();

	IDebugInfo getInfo();

	String getLastClass();

	int getLastCmd();

	String getLastFile();

	int getLastFileIndex();

	String getLastProgram();

	long getLastProgramTimestamp();

	int getLine();

	String getMessage();

	Watch[] getMonitors();

	String getOldFile();

	int getOldFileIndex();

	int getOldLine();

	String getOldProgram();

	ParagraphObject[] getParStack();

	int getReturnCode();

	ThreadObject[] getThreads();

	long getTotalMemory();

	Tree getTree();

	Tree[] getTrees();

	int getVarLength();

	String getVarName();

	int getVarOffset();

	int getVarType();

	String getVarValue();

	boolean isErrorCode();

	boolean isJumpCommandAllowed();
}
