package com.veltera.types;

/**
 * The memory of a table element view (CobolVar.intAt). It has no bytes of its own: every access
 * goes to the memory the table uses at that moment, so the view follows the table when it is
 * linked to other memory, and shares the table's write-back state.
 */
class MemManAt extends MemMan {

	private static final long serialVersionUID = 1L;

	/**
	 * The table's memory is read on every call rather than kept, since the table may be linked to
	 * another block later.
	 */
	private final CobolVar table;

	MemManAt(CobolVar table) {
		this.table = table;
	}

	/**
	 * The write-back state belongs to the table's block, so the element and the table see one
	 * state.
	 */
	void setUnsync(CobolVar cv) {
		table.memory.setUnsync(cv);
	}

	boolean isLastUsed(CobolVar cv) {
		return table.memory.isLastUsed(cv);
	}

	public byte[] getMemory(CobolVar cv) {
		return table.memory.getMemory(cv);
	}

	public byte[] getMemory() {
		return table.memory.getMemory();
	}
}
