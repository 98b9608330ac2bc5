/*
 * Requests a breakpoint at the start of a method, given as one string that may include a class
 * name and signature, plus a flag for whether the breakpoint is enabled. Its ID is 52 and its text
 * ID is "m0".
 */
package com.veltera.debugger.commands;

public class MethodBreakpointCommand implements DebugCommand {
    final static String rcsid = "$Id: MethodBreakpointCommand.java 17463 2014-01-28 15:54:53Z devuser $";
	private static final long serialVersionUID = 12L;
	public static final int    ID                = 52;
	public static final String SHORT_DESCRIPTION = " : set a breakpoint at the start of 'classname.methodname'";
    public static final String STRING_ID         = "m0";
    public static final String HELP_PAGE         = "m0.html";
    public static final String USAGE             = 
    	"usage:" + eol +
    	"   " + STRING_ID + " [" + "-d" + "] [classname.]methodname[(signature)]" + eol;
    /**
     * Kept as raw text, for example "Cls.run(int)". No splitting into class, method and signature
     * happens here.
     */
    private String methodName;
    /**
     * False with the no-argument constructor, where methodName is also null.
     */
    private boolean enabled;
    public MethodBreakpointCommand() {}
	public MethodBreakpointCommand(String methodName,boolean en) {
		this.methodName = methodName;
		this.enabled = en;
	}
	public String getMethodName() {
		return this.methodName;
	}
	public boolean isEnabled() {
		return this.enabled;
	}
	public int getId() {
		return ID;
	}
	public String getStringId() {
		return STRING_ID;
	}
	public String getShortDescription(){
		return SHORT_DESCRIPTION;
	}
	public String getUsage(){
		return USAGE;
	}
	public String getHelpPage() {
		return HELP_PAGE;
	}
	public boolean isWholeWord() {
		return false;
	}
}
