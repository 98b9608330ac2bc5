package com.veltera.rts;

/**
 * Codes shared by the COBOL files (com.veltera.io.BaseFile and its subclasses), their handlers
 * (DynamicFile) and the sort (DynamicSort).
 * <p>
 * The code fixes these values: open types 1, 2, 3 and 6; lock modes 1 and 6 are exclusive and
 * 3, 4 and 5 manual; the flags 0x80 to 0x1000 of the lock word; the operation codes passed to
 * CobolIOException.get; the START modes of the handlers. The labels are used only by the I/O trace.
 */
public interface IOConstants {
	/** Open types: the second argument of open. */
	int OPEN_INPUT = 1;
	int OPEN_OUTPUT = 2;
	int OPEN_IO = 3;
	/**
	 * OPEN_EXTEND is 6, so the OPEN label table needs seven entries, the unused ones empty.
	 */
	int OPEN_EXTEND = 6;

	/** Access modes: the last constructor argument of the files. */
	int ACCESS_SEQUENTIAL = 1;
	int ACCESS_RANDOM = 2;
	int ACCESS_DYNAMIC = 3;

	/** Lock word: the low 3 bits hold the lock mode, the other bits are flags. */
	int LOCK_MODE_MASK = 7;
	/** the two lock modes that hold the whole file */
	int LOCK_EXCLUSIVE = 1;
	/**
	 * Both 1 and 6 hold the whole file; the LOCK table labels both EXCLUSIVE.
	 */
	int LOCK_EXCLUSIVE_6 = 6;
	/** flags: 0x80 automatic, 0x100 multiple records, 0x200 mass update, 0x400 bulk, 0x800
	 * transaction, 0x1000 encrypted file */
	int LOCK_MULTIPLE = 0x100;
	/**
	 * The flags start at 0x80, clear of the 3 mode bits that LOCK_MODE_MASK keeps.
	 */
	int LOCK_ENCRYPTED = 0x1000;

	/** Operation codes; a READ with lock adds 0x100. */
	int OP_OPEN = 1;
	int OP_CLOSE = 2;
	int OP_WRITE = 3;
	int OP_REWRITE = 4;
	int OP_DELETE = 5;
	int OP_READ_NEXT = 6;
	int OP_READ_PREVIOUS = 7;
	int OP_READ_KEY = 8;
	int OP_START = 9;
	int OP_UNLOCK = 10;
	/**
	 * A READ NEXT with lock is passed as 0x106.
	 */
	int OP_DELETE_FILE = 11;

	/** START modes (also the positioning modes of the handlers). */
	int START_FIRST = 0;
	int START_LAST = 1;
	/**
	 * Codes 2 to 4 have no constant here; the START table labels them NEXT, PREVIOUS and CURRENT,
	 * so its order must match the codes.
	 */
	int START_EQUAL = 5;
	int START_GREATER = 6;
	int START_NOT_LESS = 7;
	int START_LESS = 8;
	int START_NOT_GREATER = 9;

	/** Trace labels, indexed by open type. */
	String[] OPEN = {
		"", "INPUT", "OUTPUT", "I-O", "", "", "EXTEND"
	};

	/** Trace labels, indexed by the lock mode (lock word &amp; 7). */
	String[] LOCK = {
		"DEFAULT", "EXCLUSIVE", "2", "MANUAL", "MANUAL", "MANUAL", "EXCLUSIVE", "7"
	};

	/** Trace labels, indexed by START mode. */
	String[] START = {
		"FIRST", "LAST", "NEXT", "PREVIOUS", "CURRENT",
		"=", ">", ">=", "<", "<="
	};
}
