/*
 * Locks byte ranges of a file through its FileChannel and records in locks every FileLock that
 * this object acquires. fcntl repeatedly calls _fcntl. When _fcntl returns a lock already held
 * here that conflicts with the request, the caller waits on that FileLock until removeLock or
 * close releases it and calls notify, then tries again. Conflicts with other processes are left to
 * FileChannel: tryLock fails, or lock blocks. init must bind the channel before any other call.
 */
package IT.gallaza.isam;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;

public class RealLocking implements ILocking
{
	private FileChannel		channel;
	/**
	 * FileLocks acquired and not yet released; lookups match them by start position.
	 */
	private ArrayList		locks = new ArrayList();

	public void init(RandomAccessFile osFile)
	{
		channel = osFile.getChannel();
	}

	/**
	 * Scans from the end for a lock starting at pos. If a second entry with that start is found,
	 * the scan stops and nothing is released. Otherwise the found lock is released and one thread
	 * waiting on it is woken.
	 */
	private final void removeLock (long pos) throws IOException
	{
		FileLock	found = null,lck;

		for ( int i=locks.size()-1; i>=0; --i )
			{
			lck = (FileLock)locks.get(i);

			if ( pos == lck.position() )
				{ if ( found != null )
					{ found = null; break; }
				else found = (FileLock)locks.remove(i); }
			}
		if ( found != null )
			{
			found.release();
			synchronized ( found )
				{ found.notify(); }
			}
	}
	/**
	 * Matches on start position alone; len, shared and wait do not affect the result.
	 */
	private final FileLock findLock (long pos, long len, boolean shared, boolean wait)
	{
		FileLock	lck;

		for ( int i=locks.size()-1; i>=0; --i )
			{
			lck = (FileLock)locks.get(i);

			if ( pos == lck.position() )
				return lck;
			}
		return null;
	}
	private final FileLock findOverlap (long pos, long len)
	{
		for ( int i=locks.size()-1; i>=0; --i )
			{
			FileLock lck = (FileLock)locks.get(i);

			if ( lck.overlaps(pos,len) )
				return lck;
			}
		return null;
	}
	/**
	 * Not synchronized, so the wait holds only the FileLock's monitor, which lets the synchronized
	 * removeLock or close run and notify it. An interrupt ends the wait, and the loop retries.
	 */
	public void fcntl(int cmd, FLock arg) throws IsamException
	{
		FileLock	lck;

		do	{
			if ( (lck = _fcntl(cmd,arg)) != null )
				{
				synchronized ( lck )
					{
					try {
						lck.wait();
						}
					catch ( InterruptedException ex ) {}
					}
				}
			}
		while ( lck != null );
	}
	private synchronized FileLock _fcntl(int cmd, FLock arg) throws IsamException
	{
		FileLock	lck = null;
		long		len;

		// Zero length from the start of the file means the whole file
		if ( arg.l_start == 0 && arg.l_len == 0 )
			len = Long.MAX_VALUE;
		else len = arg.l_len;

		try {
			switch ( cmd )
				{
				case 6:		// non-blocking
					switch ( arg.l_type )
						{
						case 0:		// shared lock
							try {
								// tryLock returns null when another process holds the range. The
								// exception means this JVM already holds an overlapping lock; a
								// held lock with the same start is reused only if it is shared.
								lck = channel.tryLock(arg.l_start,len,true);
								}
							catch ( OverlappingFileLockException ex )
								{ lck = findLock(arg.l_start,len,true,false); }
							if ( lck != null && lck.isShared() )
								locks.add(lck);
							else throw new IsamException(IsamException.EFLOCKED);
							return null;

						case 1:		// exclusive lock
							try {
								lck = channel.tryLock(arg.l_start,len,false);
								}
							catch ( OverlappingFileLockException ex )
								{ lck = null; }
							if ( lck != null )
								locks.add(lck);
							else throw new IsamException(IsamException.EFLOCKED);
							return null;

						case 2:		// unlock
							removeLock(arg.l_start);
							return null;
						}
					return null;

				case 7:		// blocking
					switch ( arg.l_type )
						{
						case 0:		// shared lock
							// A held lock with the same start is reused if shared, or returned for
							// the caller to wait on if exclusive. An overlap starting elsewhere
							// fails with EFLOCKED instead of waiting. With neither, the loop
							// retries lock.
							while ( lck == null )
								try {
									lck = channel.lock(arg.l_start,len,true);
									}
								catch ( OverlappingFileLockException ex )
									{
									lck = findLock(arg.l_start,len,true,true);
									if ( lck == null && findOverlap(arg.l_start,len) != null )
										throw new IsamException(IsamException.EFLOCKED);
									}

							if ( lck != null )
								{
								if ( lck.isShared() )
									locks.add(lck);
								else return lck;
								return null;
								}
							else throw new IsamException(IsamException.ESYSTEM);

						case 1:		// exclusive lock
							while ( lck == null )
								try {
									lck = channel.lock(arg.l_start,len,false);
									}
								catch ( OverlappingFileLockException ex )
									{
									// Any held lock with the same start is returned, so fcntl
									// waits until it is released.
									lck = findLock(arg.l_start,len,false,true);
									if ( lck != null )
										return lck;
									if ( findOverlap(arg.l_start,len) != null )
										throw new IsamException(IsamException.EFLOCKED);
									}
							if ( lck != null )
								locks.add(lck);
							else throw new IsamException(IsamException.ESYSTEM);
							return null;

						case 2:		// unlock
							removeLock(arg.l_start);
							return null;
						}
					return null;
				}
			return null;
			}
		catch ( FileLockInterruptionException ex )
			{ throw new IsamException(IsamException.EINTERRUPT,ex); }
		catch ( ClosedChannelException ex )
			{ throw new IsamException(IsamException.EINTERRUPT,ex); }
		catch ( IOException ex )
			{ throw new IsamException(IsamException.ESYSTEM,ex); }
	}
	/**
	 * A failed release is ignored so that the remaining locks are still released, woken and
	 * removed. The channel itself stays open.
	 */
	public synchronized void close() throws IsamException
	{
		FileLock	lck;

		for ( int i=locks.size()-1; i>=0; --i )
			{
			lck = (FileLock)locks.get(i);
			try {
				lck.release();
				synchronized ( lck )
					{
					lck.notify();
					}
				}
			catch ( IOException ex ) {}
			locks.remove(i);
			}
	}

	/**
	 * OSFile.checkReopen reads this to decide whether the lock object must be rebound.
	 */
	public boolean isOpen ()
		{ return channel.isOpen(); }
}
