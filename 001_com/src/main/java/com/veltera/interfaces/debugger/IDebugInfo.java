package com.veltera.interfaces.debugger;

import com.veltera.debugger.DebugCopyFile;
import com.veltera.debugger.DebugLine;
import com.veltera.debugger.DebugParagraph;

import java.io.Serializable;

/**
 * The debug tables of a program (files, lines, paragraphs, copy files, compiler options) as the
 * debugger sends them to its client.
 */
public interface IDebugInfo extends Serializable {
	/**
	 * Name of the class of the program these tables describe.
	 */
	String getClassName();

	String[] getCompilerOptions();

	String getCopyPath();

	DebugCopyFile[] getCopyfiles();

	String getErrorString();

	String[] getFilenames();

	DebugLine[] getLines();

	DebugParagraph[] getParagraphs();

	String getSourcefile();

	long getTimestamp();

	boolean isJumpCommandSupported();

	/**
	 * The only setter: jump support can be changed after the tables are built, before they are
	 * sent.
	 */
	void setJumpCommandSupported(boolean jumpCommandSupported);
}
