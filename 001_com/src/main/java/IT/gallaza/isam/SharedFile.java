package IT.gallaza.isam;

/**
 * One OS handle shared by every Isam of the JVM that opens the same file. File locks belong to the
 * process, so two handles of one process could not exclude each other: the instances share this
 * handle, its use count, the list of their record locks and the open lock taken on the index.
 * The canonical path string is their common monitor.
 */
class SharedFile {
	/**
	 * Final because the string is the monitor the sharing instances synchronize on: replacing it
	 * would split them.
	 */
	final String canonicalPath;
	OSFile fd;
	/** OS access the file was opened with (2 = read/write) */
	int mode;
	/** number of Isam instances using fd */
	int cnt;
	/** record locks held through fd */
	RecordLock lckChain;
	/** open lock taken on the index by the first opener */
	FLock fileLock;

	SharedFile(String canonicalPath) {
		this.canonicalPath = canonicalPath;
	}
}
