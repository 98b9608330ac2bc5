package com.veltera.rts;

/**
 * A file handler: the organisation behind an indexed, relative, sequential or line sequential
 * COBOL file (com.veltera.io.IndexFile drives it). A new handler is made for every OPEN.
 * <p>
 * Methods that return a status give 1 when the call succeeded and 0 on error; getCobErrno then
 * gives the runtime error number (100..149, 2xx). next, previous and read return the record
 * length, which may be 0 (an empty line): after them, getCobErrno() != 0 tells an error.
 */
public interface DynamicFile {
	/**
	 * Creates the file, empty, with the given keys (erasing an existing one).
	 */
	int build(String path, String comment, int blockingFactor, int preAllocate,
			int extensionFactor, int compressionFactor, int encryptionFlag,
			int maxRecordSize, int minRecordSize, KeyDescription[] keys,
			byte[] collating, boolean assignExt);

	/**
	 * Opens the file; openType is 1 INPUT, 2 OUTPUT, 3 I-O, 6 EXTEND (IOConstants).
	 */
	int open(String path, int openType, int lockType, KeyDescription[] keys,
			int maxRecordSize, int minRecordSize, int nKeys, int accessMode,
			boolean optional, boolean assignExt);

	int close();

	boolean isOpen();

	/**
	 * Status comes back as a long: 1 when done, 0 on error. The record is the len bytes of record
	 * from offs.
	 */
	long write(byte[] record, int offs, int len, boolean lock);

	long rewrite(byte[] record, int offs, int len, boolean lock);

	long delete(byte[] record, int offs);

	/**
	 * The record is read into record from offs. The length returned may be 0 for an empty line, so
	 * only getCobErrno tells an error apart.
	 */
	long next(byte[] record, int offs, int lock);

	long previous(byte[] record, int offs, int lock);

	long read(byte[] record, int offs, int keyNum, int lock);

	long read(byte[] record, int offs, KeyDescription key, int lock);

	/**
	 * Positions the file; mode is one of the START modes of IOConstants.
	 */
	long start(byte[] record, int offs, int keyNum, int keyLen, int mode);

	/**
	 * As the keyNum form, with the key given by its description.
	 */
	long start(byte[] record, int offs, KeyDescription key, int keyLen, int mode);

	int unlock();

	int recover();

	void sync(int allFiles);

	int remove(String path);

	int rename(String src, String dst);

	int begin();

	int commit(int ctx);

	int rollback();

	/**
	 * Sets the record number (the RELATIVE KEY) for the next operation.
	 */
	void setCurrentRecord(long nRec);

	long getCurrentRecord();

	long getNumRecords();

	int getNumKeys();

	KeyDescription getKey(int num);

	int getMaxRecordSize();

	int getMinRecordSize();

	byte[] getSequence();

	String getDescription();

	String getVersion();

	boolean isKeySelectedByNum();

	/**
	 * Read it right after the call that returned 0 or failed.
	 */
	int getCobErrno();

	String getSysErrno();

	String getErrMsg();
}
