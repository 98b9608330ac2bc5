package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.DynamicFile;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.KeyDescription;
import com.veltera.rts.VelteraRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An indexed file, and the base of the relative, sequential and line sequential files that have
 * a handler (DynamicFile): the COBOL verbs are turned into calls of the handler, and its errors
 * into file status codes.
 * <p>
 * The handler is the one named by the setting .file.index.NAME (NAME is the file name without
 * directories, lower case, '-' as '_'), else the class given to the constructor, else the
 * default of FileTypeManager (DynamicJIsam). A new handler is made for every OPEN.
 */
public class IndexFile extends BaseFile {
	/** the handler class given to the constructor: a Class, a class name or null */
	protected Object _clazz;

	/**
	 * Null while the file is not open: set only after a successful open or a missing OPTIONAL
	 * INPUT file, and cleared first by peerClose.
	 */
	private DynamicFile handler;
	/**
	 * KeyDescription entries in the order declared; index 0 is the primary key that findKey uses.
	 */
	private final ArrayList keys = new ArrayList();
	private INumericVar relKey;
	private byte[] collating;
	/** an OPTIONAL file opened INPUT that does not exist: every read is at end */
	private boolean optionalMissing;

	public IndexFile(String name, int maxLen, ICobolVar record, int minLen,
			boolean optional, int accessMode) {
		super(name, maxLen, record, minLen, optional, accessMode);
	}

	public IndexFile(String name, int maxLen, ICobolVar record, int minLen,
			boolean optional, int accessMode, Class clazz) {
		super(name, maxLen, record, minLen, optional, accessMode);
		_clazz = clazz;
	}

	public IndexFile(String name, int maxLen, ICobolVar record, int minLen,
			boolean optional, int accessMode, String clazz) {
		super(name, maxLen, record, minLen, optional, accessMode);
		_clazz = clazz;
	}

	/**
	 * The handler class: the one given to the constructor, else the default of indexed files.
	 */
	protected Class getClazz() {
		if (_clazz instanceof Class) {
			return (Class)_clazz;
		}
		if (_clazz instanceof String) {
			return FileTypeManager.forName((String)_clazz);
		}
		return FileTypeManager.getIndexIn();
	}

	/**
	 * The keys declared with key(), primary first.
	 */
	protected KeyDescription[] getKeys() {
		return (KeyDescription[])keys.toArray(new KeyDescription[keys.size()]);
	}

	/**
	 * Any failure becomes error 5 with the class name and the cause, including a class that is not
	 * a DynamicFile or has no public no-argument constructor.
	 */
	private static DynamicFile newHandler(Class clazz) {
		try {
			return (DynamicFile)clazz.newInstance();
		} catch (Exception ex) {
			throw new VelteraRuntimeException(5, clazz.getName() + " (" + ex + ")");
		}
	}

	/**
	 * The handler named by the setting .file.index.NAME for the file name, or null.
	 */
	public static DynamicFile isIndexInConfig(String name) {
		if (name != null) {
			// Only the last path element counts: "/data/Cust-File.dat" is looked up as
			// .file.index.cust_file.dat.
			name = new File(name).getName();
			String prop = Config.getProperty(".file.index."
					+ name.toLowerCase().replace('-', '_'), null);
			if (prop != null) {
				return newHandler(FileTypeManager.forName(prop));
			}
		}
		return null;
	}

	/**
	 * The handler set for this file by a per-file setting, or null.
	 */
	protected DynamicFile isInConfig(String name) {
		return isIndexInConfig(name);
	}

	/**
	 * A new handler for the file at path: the per-file setting, else getClazz().
	 */
	private DynamicFile makeHandler(String path) {
		// A per-file setting wins over the class given to the constructor.
		DynamicFile Return = isInConfig(path);
		if (Return == null) {
			Return = newHandler(getClazz());
		}
		return Return;
	}

	/**
	 * A new handler for the indexed file name: the per-file setting, else the default.
	 */
	public static DynamicFile getDefaultDynamicFile(String name) {
		DynamicFile Return = isIndexInConfig(name);
		if (Return == null) {
			Return = getDefaultDynamicFile(name, FileTypeManager.getIndexIn());
		}
		return Return;
	}

	/**
	 * A new handler of class dflt; VelteraRuntimeException(5) when it cannot be made.
	 */
	public static DynamicFile getDefaultDynamicFile(String name, Class dflt) {
		return newHandler(dflt);
	}

	/**
	 * The description of a key made of parts of the record.
	 */
	private KeyDescription getKeyDescription(ICobolVar[] parts, boolean dup) {
		KeyDescription Return = new KeyDescription(parts.length, dup);
		// Segment offsets are relative to the record area: a part at offset 110 in a record
		// starting at 100 gives segment offset 10.
		int base = getBufferAsVar().getOffset();
		for (int i = 0; i < parts.length; i++) {
			Return.setSegment(i, parts[i].getMaxLength(), parts[i].getOffset() - base);
		}
		return Return;
	}

	/**
	 * The key of READ and START: the one made of parts, or the primary key when parts is null.
	 */
	private KeyDescription findKey(ICobolVar[] parts) {
		// With no keys declared the key is null, which only the record-number path reaches.
		if (parts == null || parts.length == 0) {
			return keys.isEmpty() ? null : (KeyDescription)keys.get(0);
		}
		// A key built from parts always has dup false, whatever the declared key says.
		return getKeyDescription(parts, false);
	}

	/**
	 * Declares a key (primary first, then the alternate keys).
	 */
	public CobolFile key(ICobolVar[] parts, boolean dup) {
		keys.add(getKeyDescription(parts, dup));
		return this;
	}

	public void keyReset() {
		keys.clear();
	}

	/**
	 * Declares the RELATIVE KEY.
	 */
	public CobolFile relativeKey(INumericVar key) {
		relKey = key;
		return this;
	}

	public CobolFile collatingSequence(byte[] cs) {
		collating = cs;
		return this;
	}

	/**
	 * Files with a RELATIVE KEY, or with no keys: the record number goes through
	 * setCurrentRecord.
	 */
	private boolean byRecordNumber() {
		// Record number when there is a RELATIVE KEY or no key at all.
		return relKey != null || getKeys().length == 0;
	}

	private long getRelativeKey() {
		// 0 when there is no RELATIVE KEY.
		return relKey == null ? 0 : ((ICobolVar)relKey).tolong();
	}

	/**
	 * Gives the handler the RELATIVE KEY for random and dynamic access.
	 */
	private void setRandomRecord() {
		// With sequential access the handler's own position decides; the key is only copied back
		// afterwards.
		if (relKey != null && accessMode != ACCESS_SEQUENTIAL) {
			handler.setCurrentRecord(getRelativeKey());
		}
	}

	/**
	 * Copies the record number of the handler into the RELATIVE KEY.
	 */
	private void updateRelativeKey() {
		if (relKey != null) {
			((ICobolVar)relKey).set(handler.getCurrentRecord());
		}
	}

	/**
	 * A copy of the record area, as long as the record.
	 */
	private byte[] getRecordCopy() {
		// Truncated or zero-padded to the maximum record length, so the handler gets a full-size
		// buffer and the record area itself is left as it is.
		return Arrays.copyOf(getBufferRO(), getMaxRecordLen());
	}

	/**
	 * Raises the error of the handler for the operation op.
	 */
	private void error(int op) {
		CobolIOException.get(handler.getCobErrno(), "", this, op);
	}

	protected void peerOpen(String path, int openType, int lockType) {
		DynamicFile df = makeHandler(path);
		KeyDescription[] k = getKeys();
		// Only the LOCK_ENCRYPTED bit goes to build, as 0 or 1.
		int encryption = (lockType & LOCK_ENCRYPTED) != 0 ? 1 : 0;
		// Reset before anything can fail, so a flag from an earlier open does not survive a failed
		// one.
		optionalMissing = false;
		// OUTPUT always builds the file first; if build fails the open ends with no handler.
		if (openType == OPEN_OUTPUT
				&& df.build(path, "", 0, 0, 0, 0, encryption, getMaxRecordLen(),
						getMinRecordLen(), k, collating, assignExt) != 1) {
			CobolIOException.get(df.getCobErrno(), "", this, OP_OPEN);
			return;
		}
		boolean optional = isOptional(openType);
		if (df.open(path, openType, lockType, k, getMaxRecordLen(), getMinRecordLen(),
				k.length, accessMode, optional, assignExt) == 1) {
			// The handler is kept only once open succeeds, so a failed open leaves the file not
			// open.
			handler = df;
			setOpenMode(openType);
			return;
		}
		int err = df.getCobErrno();
		// 130 is the file-not-found number, the one JavaToVelteraError gives for a missing file.
		if (err == 130 && optional && openType == OPEN_INPUT) {
			// The missing OPTIONAL file is open: status 05, and every read is at end.
			handler = df;
			optionalMissing = true;
			setOpenMode(openType);
			CobolIOException.get(203, "", this, OP_OPEN);
			return;
		}
		// A missing OPTIONAL file opened I-O or EXTEND is built and opened again; if either step
		// fails, its error is reported.
		if (err == 130 && optional && (openType == OPEN_IO || openType == OPEN_EXTEND)) {
			// The missing OPTIONAL file is created: status 05.
			if (df.build(path, "", 0, 0, 0, 0, encryption, getMaxRecordLen(),
					getMinRecordLen(), k, collating, assignExt) != 1
				|| df.open(path, openType, lockType, k, getMaxRecordLen(), getMinRecordLen(),
					k.length, accessMode, optional, assignExt) != 1) {
				CobolIOException.get(df.getCobErrno(), "", this, OP_OPEN);
				return;
			}
			handler = df;
			setOpenMode(openType);
			CobolIOException.get(202, "", this, OP_OPEN);
			return;
		}
		CobolIOException.get(err, "", this, OP_OPEN);
	}

	/**
	 * Closes the handler; does nothing when the file is not open.
	 */
	protected void peerClose(int opts) {
		// State is cleared before the handler is closed, so the file counts as closed even when
		// that close fails.
		DynamicFile df = handler;
		handler = null;
		optionalMissing = false;
		setOpenMode(0);
		if (df != null && df.close() != 1) {
			CobolIOException.get(df.getCobErrno(), "", this, OP_CLOSE);
		}
	}

	public boolean write(boolean lock, int len) {
		super.write(lock, len);
		setRandomRecord();
		if (handler.write(getBufferRO(), 0, len, lock) != 1) {
			error(OP_WRITE);
		}
		// A sequential WRITE lets the handler choose the record number, which is copied back to
		// the RELATIVE KEY; random and dynamic access take it from the key.
		if (accessMode == ACCESS_SEQUENTIAL) {
			updateRelativeKey();
		}
		return false;
	}

	public void rewrite(boolean lock, int len) {
		super.rewrite(lock, len);
		setRandomRecord();
		if (handler.rewrite(getBufferRO(), 0, len, lock) != 1) {
			error(OP_REWRITE);
		}
	}

	public void delete() {
		super.delete();
		setRandomRecord();
		if (handler.delete(getBufferRO(), 0) != 1) {
			error(OP_DELETE);
		}
	}

	/**
	 * Moves the n bytes read to the record area and to into (READ INTO).
	 */
	private void setRecord(byte[] b, long n, ICobolVar into) {
		// A short record is cut to n bytes: with an 80-byte maximum and n = 50, the record area
		// and INTO get 50 bytes.
		if (n < b.length) {
			b = Arrays.copyOf(b, (int)n);
		}
		updateBuffer(b);
		if (into != null) {
			into.setUsingMaxLen(b);
		}
	}

	/**
	 * READ NEXT (step 1) or PREVIOUS (step -1); records that do not match a START ... WHILE LIKE
	 * are skipped.
	 */
	private int readSeq(int lock, ICobolVar into, int step) {
		// Taken once, before the loop: the operation set by readNext or readPrev, used for every
		// error below.
		int op = getLastOp();
		// A missing OPTIONAL file is at end without calling the handler.
		if (optionalMissing) {
			AtEndException.get(this, op);
		}
		long n;
		do {
			// A new buffer each time, so a shorter record does not keep bytes of the previous one.
			byte[] b = new byte[getMaxRecordLen()];
			if (step > 0) {
				n = handler.next(b, 0, lock & lockMask);
			} else {
				n = handler.previous(b, 0, lock & lockMask);
			}
			// Errors are found through getCobErrno; n is the length read.
			if (handler.getCobErrno() != 0) {
				error(op);
			}
			setRecord(b, n, into);
			updateRelativeKey();
		} while (whileLike != null && !isLike());
		return (int)n;
	}

	public int readNext(int lock, ICobolVar into) {
		super.readNext(lock, into);
		return readSeq(lock, into, 1);
	}

	public int readPrev(int lock, ICobolVar into) {
		super.readPrev(lock, into);
		return readSeq(lock, into, -1);
	}

	/**
	 * READ by key: the RELATIVE KEY for relative files, else the key made of the parts given
	 * (the primary key when there are none).
	 */
	public int readKey(ICobolVar[] key, int lock, ICobolVar into) {
		super.readKey(key, lock, into);
		int op = getLastOp();
		if (optionalMissing) {
			// 111 is the not-found error that start() reports as INVALID KEY.
			CobolIOException.get(111, "", this, op);
		}
		// The record area holds the key values the handler searches with.
		byte[] b = getRecordCopy();
		long n;
		if (byRecordNumber()) {
			// The RELATIVE KEY, or 0 without one, selects the record; the key argument is 0.
			handler.setCurrentRecord(getRelativeKey());
			n = handler.read(b, 0, 0, lock & lockMask);
		} else {
			n = handler.read(b, 0, findKey(key), lock & lockMask);
		}
		if (handler.getCobErrno() != 0) {
			error(op);
		}
		setRecord(b, n, into);
		return (int)n;
	}

	/**
	 * START; mode is one of the START modes (0 first, 1 last, 5 =, 6 &gt;, 7 &gt;=, 8 &lt;,
	 * 9 &lt;=), keyLen the length of the key compared (0 for all of it). A record not found
	 * gives INVALID KEY (23).
	 */
	public void start(ICobolVar[] key, int mode, int keyLen) {
		super.start(key, mode, keyLen);
		if (optionalMissing) {
			CobolIOException.get(111, "", this, OP_START);
		}
		long rc;
		if (byRecordNumber()) {
			handler.setCurrentRecord(getRelativeKey());
			rc = handler.start(getRecordCopy(), 0, 0, keyLen, mode);
		} else {
			rc = handler.start(getRecordCopy(), 0, findKey(key), keyLen, mode);
		}
		if (rc != 1) {
			int err = handler.getCobErrno();
			// End of file (110) becomes 111, so a START past the last record is INVALID KEY rather
			// than AT END.
			CobolIOException.get(err == 110 ? 111 : err, "", this, OP_START);
		}
	}

	public void unlock() {
		super.unlock();
		// Nothing was locked in a missing OPTIONAL file, so the handler is not called.
		if (!optionalMissing && handler.unlock() != 1) {
			error(OP_UNLOCK);
		}
	}

	/**
	 * DELETE FILE: removes the file found (status 05 when there is none).
	 */
	public void deleteFile(ICobolVar path) {
		super.deleteFile(path);
		// BaseFile leaves status 05 when no candidate path exists, and the found path in
		// getOsPath() otherwise.
		if ("05".equals(getFileStatus())) {
			return;
		}
		// A separate handler for the found path, chosen as for OPEN.
		DynamicFile df = makeHandler(getOsPath());
		if (df.remove(getOsPath()) != 1) {
			CobolIOException.get(df.getCobErrno(), "", this, OP_DELETE_FILE);
		}
	}
}
