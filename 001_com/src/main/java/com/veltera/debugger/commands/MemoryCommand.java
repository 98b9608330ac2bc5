/*
 * A stateless, parameterless command with ID 25 and text ID "memory" for printing memory
 * information. Its usage string is empty.
 */
package com.veltera.debugger.commands;

public class MemoryCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public static final String rcsid = "$Id: MemoryCommand.java 14193 2012-07-02 10:24:05Z devuser $";
	public static final int    ID                  = 25;
	public static final String SHORT_DESCRIPTION   = " : print memory information";
 public static final String STRING_ID          = "memory";
 public static final String HELP_PAGE          = "memory.html";
 public MemoryCommand() {}
 public int getId() {
  return ID;
 }
 public String getStringId() {
  return STRING_ID;
 }
 public String getShortDescription(){
  return SHORT_DESCRIPTION;
 }
 /**
  * Empty, since the command takes no arguments that a usage line could describe.
  */
 public String getUsage(){
  return "";
 }
 public String getHelpPage() {
	 return HELP_PAGE;
 }
 public boolean isWholeWord() {
  return false;
 }
}
