package IT.gallaza.isam;

/**
 * A byte-range lock request, like the C struct flock passed to fcntl.
 */
public class FLock {
	/** 0 shared (read) lock, 1 exclusive (write) lock, 2 unlock */
	public int l_type;
	/** always 0: l_start counts from the start of the file */
	public int l_whence;
	/** first byte locked */
	public long l_start;
	/** number of bytes locked; 0 from start 0 means the whole file */
	public long l_len;
}
