package IT.gallaza.isam;

/**
 * One entry of the list of record locks that the Isam instances of one JVM hold on a data file.
 */
class RecordLock {
	/**
	 * The Isam instance holding the lock; entries are chained through next.
	 */
	Isam isfd;
	long numRec;
	boolean readLock;
	RecordLock next;

	RecordLock(Isam isfd, long numRec, boolean readLock) {
		this.isfd = isfd;
		this.numRec = numRec;
		this.readLock = readLock;
	}
}
