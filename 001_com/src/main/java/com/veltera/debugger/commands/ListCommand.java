/*
 * Encodes the variants of a source-listing request: a line range, optionally in a named file; a
 * query of the listing size; a change of the listing size; or a file list. Range forms use the
 * constructors. Get, Set and FileList build an empty instance and set one flag. Line bounds
 * default to -1, so a bound that was not given can be told apart from one that was.
 */
package com.veltera.debugger.commands;

public class ListCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: ListCommand.java 14193 2012-07-02 10:24:05Z devuser $";

	public static final int    ID                = 8;
	public static final String SHORT_DESCRIPTION = " : display source code";
    public static final String STRING_ID         = "list";
    public static final String HELP_PAGE         = "list.html";
    public static final String USAGE             = 
    	"usage:" + eol +
    	"   " + STRING_ID + " [fromLine[,toLine]]" + eol +
    	"or " + STRING_ID + " -f" + eol +
    	"or " + STRING_ID + " -get" + eol +
    	"or " + STRING_ID + " -set listsize" + eol +
    	"or " + STRING_ID + " +" + eol +
    	"or " + STRING_ID + " -";
    /**
     * -1 marks a missing bound. For example, new ListCommand(10) leaves toLine at -1, and the
     * three factories leave both bounds at -1.
     */
    private int 	  fromLine = -1;
    private int 	  toLine   = -1;
    /**
     * Each factory sets exactly one of these flags, and the range constructors leave all of them
     * false.
     */
    private boolean   set, get, fileList;
    private int 	  listSize;
    private String fileName;
    public ListCommand() {}
    public ListCommand(int from) {
        this.fromLine = from;
    }
    public ListCommand(int from, int to) {
        this.fromLine = from;
        this.toLine = to;
    }
    public ListCommand(int from, int to, String file) {
        this.fromLine = from;
        this.toLine = to;
        this.fileName = file;
    }
    public static ListCommand Get() {
    	ListCommand Return = new ListCommand();
    	Return.get = true;
    	return Return;
    }
    public static ListCommand FileList() {
    	ListCommand Return = new ListCommand();
    	Return.fileList = true;
    	return Return;
    }
    /**
     * listSize is stored without any range check. It stays 0 in every other form.
     */
    public static ListCommand Set(int listSize) {
    	ListCommand Return = new ListCommand();
    	Return.set = true;
    	Return.listSize = listSize;
    	return Return;
    }
    public String getHelpPage() {
    	return HELP_PAGE;
    }
	public int getFromLine() {
		return this.fromLine;
	}
	public int getToLine() {
		return this.toLine;
	}
	public int getListSize() {
		return this.listSize;
	}
	public boolean isGet() {
		return this.get;
	}
	public boolean isSet() {
		return this.set;
	}
	public boolean isFileList() {
		return this.fileList;
	}
	public String getFileName() {
		return this.fileName;
	}
	public int getId() {
		return ID;
	}
	public String getShortDescription(){
		return SHORT_DESCRIPTION;
	}
	public String getStringId() {
		return STRING_ID;
	}
	public String getUsage(){
		return USAGE;
	}
	public boolean isWholeWord() {
		return false;
	}
}
