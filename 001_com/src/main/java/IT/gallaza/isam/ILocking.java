package IT.gallaza.isam;

import java.io.RandomAccessFile;

/**
 * Byte-range locking back-end of an OSFile (see RealLocking and DummyLocking). Implementations
 * need a public no-argument constructor, because OSFile creates them by reflection.
 */
public interface ILocking {
	/**
	 * Attaches the locks to a newly (re)opened file.
	 */
	void init(RandomAccessFile osFile);

	/**
	 * Takes or releases a lock like fcntl: cmd 6 does not wait (a conflict gives 113), cmd 7 waits.
	 */
	void fcntl(int cmd, FLock arg) throws IsamException;

	/**
	 * Releases every lock held.
	 */
	void close() throws IsamException;

	/**
	 * False once the underlying channel was closed, so that OSFile reopens the file.
	 */
	boolean isOpen();
}
