package com.veltera.debugger;

import java.io.Serializable;

/**
 * A variable of the debugged program: the name as given in a command and, once the debugger has
 * resolved it, its value, type, length and offset (DebugResponse copies these).
 */
public class VarName implements Serializable {

	private static final long serialVersionUID = DebuggerConstants.DEBUGGER_SERIAL_VERSION_UID;

	private String fullName;
	private String value;
	private int type;
	private int length;
	private int offset;

	/**
	 * A name not resolved yet: no value, type, length and offset 0.
	 */
	public VarName(String fullName) {
		// value stays null, and type, offset and length 0, until a resolved VarName is built.
		this(fullName, null, 0, 0, 0);
	}

	/**
	 * Mind the order: offset comes before length here, unlike the field declarations; swapping
	 * them swaps the two values.
	 */
	public VarName(String fullName, String value, int type, int offset, int length) {
		this.fullName = fullName;
		this.value = value;
		this.type = type;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * The name with its qualifiers and subscripts, e.g. "WS-A OF WS-REC (2)".
	 */
	public String getFullName() {
		return fullName;
	}

	public String getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public int getOffset() {
		return offset;
	}
}
