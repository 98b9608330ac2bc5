package com.veltera.debugger.commands;

/**
 * Internal command, not shown in help: the leading underscore in its string id and the empty help
 * texts set it apart from user commands.
 */
public class SetRedirectStreamsCommand implements DebugCommand {

	private static final long serialVersionUID = 21L;
    public static final int ID = 57;
	public static final String STRING_ID = "_setredirectstreams";
	
	private boolean value;
	
	/**
	 * Without an argument the value defaults to false, meaning no redirection.
	 */
	public SetRedirectStreamsCommand(){
	}
	
	public SetRedirectStreamsCommand(boolean val){
		this.value = val;
	}
	
	public int getId() {
		return ID;
	}

	public String getStringId() {
		return STRING_ID;
	}

	public String getShortDescription() {
		return "";
	}

	public String getUsage() {
		return "";
	}

	public String getHelpPage() {
		return "";
	}

	public boolean isWholeWord() {
		return false;
	}
	
	/**
	 * The value of the redirection.
	 * @return <b>True</b> if system streams have to be redirected. False otherwise. 
	 */
	public boolean getValue(){
		return value;
	}
}
