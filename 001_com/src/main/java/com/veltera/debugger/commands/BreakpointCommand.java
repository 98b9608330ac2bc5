/*
 * Holds the location shared by the breakpoint commands. A target is named either by line number or
 * by paragraph, together with the source file, its file index, the program name and an absolute
 * path. The two constructors differ only in which of line or paragraph they set; the other keeps
 * its default of 0 or null.
 */
package com.veltera.debugger.commands;

public abstract class BreakpointCommand implements DebugCommand {

    /**
	 * Breakpoint command, abstract class used for breakpoint and clear breakpoint
	 */
	private static final long serialVersionUID = 12L;

	public static final String rcsid = "$Id: BreakpointCommand.java 14193 2012-07-02 10:24:05Z devuser $";

    /**
     * Stays 0 when the breakpoint was given by paragraph.
     */
    int lineNo;

    int fileIndex;

    /**
     * Stays null when the breakpoint was given by line number, so a null here marks the line form.
     */
    String paragraph;

    String filename;

    String progName;

    private String absolutePath;

    public BreakpointCommand(int line, String file, int fileIndex,
                             String prog, String path) {
        this.lineNo = line;
        this.filename = file;
        this.progName = prog;
        this.absolutePath = path;
        this.fileIndex = fileIndex;
    }

    public BreakpointCommand(String par, String file, int fileIndex,
                             String prog, String path) {
        this.paragraph = par;
        this.filename = file;
        this.progName = prog;
        this.absolutePath = path;
        this.fileIndex = fileIndex;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public int getLineNumber() {
        return lineNo;
    }

    public String getFilename() {
        return filename;
    }

    public String getProgName() {
        return progName;
    }

    public String getParagraph() {
        return paragraph;
    }

    public String getPath() {
        return absolutePath;
    }

}
