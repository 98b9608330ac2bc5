/*
 * Represents a jump of the execution point in one of four forms: to a line in a given file, to a
 * named paragraph, out of the current paragraph, or out of the program. The form is shown by which
 * fields are set. The two out-of forms come only from the static factories, each of which sets one
 * flag on an otherwise empty instance.
 */
package com.veltera.debugger.commands;

public class JumpCommand implements DebugCommand {
    private static final long serialVersionUID = 12L;
    public static final int ID = 29;
    public static final String SHORT_DESCRIPTION = " : jump to the selected line or paragraph";
    public static final String STRING_ID = "jump";
    public static final String HELP_PAGE = "jump.html";
    public static final String USAGE = 
    	"usage:" + eol +
    	"   " + STRING_ID + " line-number|paragraph-name" + eol +
    	"   " + STRING_ID + " " + "-outpar" + eol +
    	"   " + STRING_ID + " " + "-outprog" + eol;
	/**
	 * In forms that do not set them, lineNo and fileIndex stay 0 and fileName and paragraphName
	 * stay null. Callers must therefore check the flags and the paragraph name before trusting the
	 * line fields.
	 */
	private int lineNo;
	private int fileIndex;
	private String fileName;
	private String paragraphName;
	private boolean outpar, outprog;
	public JumpCommand() {}
	public JumpCommand(int line, String fileName, int fileIndex) {
		this.lineNo = line;
		this.fileName = fileName;
		this.fileIndex = fileIndex;
	}
	/**
	 * This factory is the only way to set outpar. The result carries no line, file or paragraph.
	 */
	public static JumpCommand getJumpOutParagraphInstance() {
		JumpCommand Return = new JumpCommand();
		Return.outpar = true;
		return Return;
	}
	public static JumpCommand getJumpOutProgramInstance() {
		JumpCommand Return = new JumpCommand();
		Return.outprog = true;
		return Return;
	}
	/**
	 * Paragraph form: the line and file fields keep their defaults.
	 */
	public JumpCommand(String paragraph) {
		this.paragraphName = paragraph;
	}
	public boolean isJumpOutParagraph() {
		return this.outpar;
	}
	public boolean isJumpOutProgram() {
		return this.outprog;
	}
	public String getFilename() {
		return this.fileName;
	}
	public int getFileIndex() {
		return fileIndex;
	}
	public int getLineNumber() {
		return this.lineNo;
	}
	public String getParagraphName() {
		return this.paragraphName;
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
