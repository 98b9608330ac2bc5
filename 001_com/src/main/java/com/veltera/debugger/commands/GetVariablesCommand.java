/*
 * Describes a request for the values of one or more variables, together with length and offset
 * limits for hex dumps, arrays and text. Each of the four public constructors ends in one private
 * constructor. That constructor throws IllegalArgumentException for an empty name list or an
 * out-of-range limit, and there are no setters, so a built instance only holds values that passed
 * those checks. The single-name constructors set the children flag and the array constructors
 * clear it. There is no no-argument constructor, and the text-facing methods return "???"
 * placeholders.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;

public class GetVariablesCommand implements DebugCommand {
	private static final long serialVersionUID = 12L;
	public static final int ID = 43;
	/**
	 * Upper bounds checked by the private constructor. The two offsets have no upper bound, only
	 * the rule that they be at least 1.
	 */
	public static final int MAX_HEX_DUMP_LENGTH_VALUE = 1024;
	public static final int MAX_TEXT_LENGTH_VALUE     = 2048;
	public static final int MAX_ARRAY_LENGTH_VALUE = 100;
	private VarName[] variablesNames;
	private boolean getChildren;
	/**
	 * These initializers are always overwritten, because every constructor passes explicit values
	 * to the private constructor.
	 */
	private int maxHexDumpLength   = 256;
	private int startHexDumpOffset = 1;
	private int maxArrayLength     = 25;
	private int startArrayOffset   = 1;
	private int maxTextLength      = 512;
	public GetVariablesCommand(VarName[] variablesNames) {
		// Defaults: hex dump length 256 from offset 1, 25 array elements from offset 1, text
		// length 512, and no children.
		this(variablesNames, false/*no children*/, 256, 1, 25, 1, 512);
	}
	public GetVariablesCommand(VarName[] variablesNames, int maxHexDumpLength, int startHexDumpOffset, int maxArrayLength, int startArrayOffset, int maxTextLength) {
		this(variablesNames, false/*no children*/, maxHexDumpLength, startHexDumpOffset, maxArrayLength, startArrayOffset, maxTextLength);
	}
	public GetVariablesCommand(VarName variableName) {
		// A null name becomes a null array, which the private constructor rejects with the same
		// exception as an empty array.
		this(variableName != null ? new VarName[]{variableName} : null, true/*children*/, 256, 1, 25, 1, 512);
	}
	public GetVariablesCommand(VarName variableName, int maxHexDumpLength, int startHexDumpOffset, int maxArrayLength, int startArrayOffset, int maxTextLength) {
		this(variableName != null ? new VarName[]{variableName} : null, true/*children*/, maxHexDumpLength, startHexDumpOffset, maxArrayLength, startArrayOffset, maxTextLength);
	}
	private GetVariablesCommand(VarName[] variablesNames, boolean getChildren, int maxHexDumpLength, int startHexDumpOffset, int maxArrayLength, int startArrayOffset, int maxTextLength) {
		if (variablesNames == null || variablesNames.length == 0) {
			throw new IllegalArgumentException("variablesNames cannot be null");
		}
		// Each limit must lie between 1 and its MAX constant. For example, maxArrayLength 100
		// passes and 101 throws; 0 throws at the check above.
		if (maxHexDumpLength <= 0) {
			throw new IllegalArgumentException("maxHexDumpLength must be > 0");
		}
		if (maxHexDumpLength > MAX_HEX_DUMP_LENGTH_VALUE) {
			throw new IllegalArgumentException("maxHexDumpLength must be <= " + MAX_HEX_DUMP_LENGTH_VALUE);
		}
		if (startHexDumpOffset <= 0) {
			throw new IllegalArgumentException("startHexDumpOffset must be > 0");
		}
		if (maxArrayLength <= 0) {
			throw new IllegalArgumentException("maxArrayLength must be > 0");
		}
		if (maxArrayLength > MAX_ARRAY_LENGTH_VALUE) {
			throw new IllegalArgumentException("maxArrayLength must be <= " + MAX_ARRAY_LENGTH_VALUE);
		}
		if (startArrayOffset <= 0) {
			throw new IllegalArgumentException("startArrayOffset must be > 0");
		}
		if (maxTextLength <= 0) {
			throw new IllegalArgumentException("maxTextLength must be > 0");
		}
		if (maxTextLength > MAX_TEXT_LENGTH_VALUE) {
			throw new IllegalArgumentException("maxTextLength must be <= " + MAX_TEXT_LENGTH_VALUE);
		}
		// The caller's array is stored by reference, so later changes the caller makes to it show
		// through getVariablesNames.
		this.variablesNames = variablesNames;
		this.getChildren = getChildren;
		this.maxHexDumpLength = maxHexDumpLength;
		this.startHexDumpOffset = startHexDumpOffset;
		this.maxArrayLength = maxArrayLength;
		this.startArrayOffset = startArrayOffset;
		this.maxTextLength = maxTextLength;
	}
	public VarName[] getVariablesNames() {
		return this.variablesNames;
	}
	/**
	 * True only for instances built by the single-name constructors.
	 */
	public boolean getGetChildren() {
		return this.getChildren;
	}
	public int getId() {
		return ID;
	}
	public String getStringId() {
		// No text ID is defined for this command, and the other text methods return the same
		// placeholder.
		return "???";
	}
	public String getShortDescription(){
		return "???";
	}
	public String getUsage(){
		return "???";
	}
	public String getHelpPage() {
		return "???";
	}
	public boolean isWholeWord() {
		return false;
	}
    public int getMaxHexDumpLength() {
    	return this.maxHexDumpLength;
    }
    public int getStartHexDumpOffset() {
    	return this.startHexDumpOffset;
    }
    public int getMaxArrayLength() {
    	return this.maxArrayLength;
    }
    public int getStartArrayOffset() {
    	return this.startArrayOffset;
    }
    public int getMaxTextLength() {
    	return this.maxTextLength;
    }
}
