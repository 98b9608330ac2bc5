/*
 * Gives byte-level access to one disk file through a RandomAccessFile and a lock object bound to
 * it, and reports every I/O failure as an IsamException. open turns the O_ flags into a
 * RandomAccessFile mode, creates or checks the file, then makes a lock object of LOCK_CLASS and
 * binds it to the open file. All later calls share osFile and channel, so open must run first.
 * fcntl hands lock requests to that lock object, and afterwards reopens the file or rebinds the
 * lock object if either was closed. get(passwd) returns the Encrypted subclass for a non-empty
 * password; it encrypts fixed-size blocks in writeBlk and decrypts them in readBlk, while the
 * other reads and writes pass bytes through unchanged.
 */
package IT.gallaza.isam;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// OSFile -- interface with physical files

public class OSFile
{
	/**
	 * open masks the mode with 3 to get the access value; the remaining constants are bit flags
	 * OR-ed onto it, as in O_RDWR | O_CREAT.
	 */
	public static final int		O_RDONLY	= 0;
    public static final int		O_WRONLY	= 1;
    public static final int		O_RDWR		= 2;
    public static final int		O_CREAT		= 0x0040;
    public static final int		O_EXCL		= 0x0080;
    public static final int		O_TRUNC		= 0x0200;
    public static final int		O_SYNC		= 0x1000;

	/**
	 * Replaced by checkReopen when the file has to be reopened; jMode and theFile are kept so that
	 * it reopens with the same mode.
	 */
	private RandomAccessFile	osFile;
	private ILocking			channel;
	private String				jMode;
	private File				theFile;


	/**
	 * Resolved once, when the class loads. RealLocking is preferred, DummyLocking is used if
	 * loading RealLocking throws anything, and the value is null if neither loads, so open then
	 * fails with ESYSTEM.
	 */
	public static final Class	LOCK_CLASS;
	static
		{
		Class		c;

		try {
			c = Class.forName("IT.gallaza.isam.RealLocking");
			}
		catch ( Throwable ex )
			{
			try {
				c = Class.forName("IT.gallaza.isam.DummyLocking");
				}
			catch ( ClassNotFoundException ex2 )
				{ c = null; }
			}
		LOCK_CLASS = c;
		}

	// Reopen the file and reinit the locking channel if either of them was closed
	private void checkReopen() throws IsamException
	{
		// Bit 0 means the descriptor is valid and bit 1 means the lock object is open. A closed
		// file with a still-open lock object gives 2. If getFD throws, status stays 0 and both are
		// reopened.
		int status = 0;

		try {
			status =	(osFile.getFD().valid() ? 1 : 0) +
						(channel.isOpen() ? 2 : 0);
			}
		catch ( IOException ex ) {}

		try {
			switch ( status )
				{
				case 0:		// no fd, no channel -> open both
					osFile = new RandomAccessFile(theFile,jMode);
					channel.init(osFile);
					break;
				case 1:		// valid fd, no channel -> reopen file and init channel
					// The old handle is closed before it is replaced, so it is not left open.
					try { osFile.close(); } catch ( IOException ex ) {}
					osFile = new RandomAccessFile(theFile,jMode);
					channel.init(osFile);
					break;
				case 2:		// closed fd, channel not closed -> close channel, reopen file and init channel
					// Closing the lock object first releases the locks it still records before it
					// is rebound to the new file.
					channel.close();
					osFile = new RandomAccessFile(theFile,jMode);
					channel.init(osFile);
					break;
				case 3:		// valid fd, channel open -> ok (all is well!)
					break;
				}
			}
		catch ( IOException ex )
			{
			throw new IsamException(ex);
			}
	}

	/**
	 * Example: O_RDWR|O_CREAT|O_TRUNC gives mode "rw", deletes the file and creates it anew.
	 * O_WRONLY also maps to "rw" because RandomAccessFile has no write-only mode. An access value
	 * of 3 falls to read-only.
	 */
	public synchronized void open (String name, int mode) throws IsamException
	{
		switch ( mode & 3 )
			{
			case O_RDWR:
			case O_WRONLY:
					if ( (mode & O_SYNC) != 0 )
						jMode = "rws";
					else jMode = "rw";
					break;
			case O_RDONLY:
			default:
					jMode = "r";
			}

		theFile = new File(name);
		try {
			if ( (mode & O_CREAT) != 0 )
				{
				if ( (mode & O_TRUNC) != 0 )
					theFile.delete();
				boolean dt = theFile.createNewFile();
				// With O_CREAT alone, an existing file is simply opened. With O_EXCL or O_TRUNC,
				// failing to create the file is reported as EFILEEXISTS.
				if ( (mode & (O_EXCL | O_TRUNC)) != 0 && !dt )
					throw new IsamException(IsamException.EFILEEXISTS);
				}

			if ( !theFile.exists() )
				throw new IsamException(IsamException.EMISSINGFILE);

			osFile = new RandomAccessFile(theFile,jMode);
			channel = (ILocking)LOCK_CLASS.newInstance();
			channel.init(osFile);
			}
		catch ( NullPointerException ex )
			{
			throw new IsamException(IsamException.ESYSTEM,ex);
			}
		catch ( InstantiationException ex )	// abstract
			{
			throw new IsamException(IsamException.ESYSTEM,ex);
			}
		catch ( IllegalAccessException ex )
			{
			throw new IsamException(IsamException.ESYSTEM,ex);
			}
		catch ( FileNotFoundException ex )
			{
			// A FileNotFoundException on a file that exists means it could not be opened in this
			// mode, which is reported as a permission error.
			if ( theFile.exists() )
				throw new IsamException(IsamException.EPERMISSION,ex);
			throw new IsamException(IsamException.EMISSINGFILE,ex);
			}
		catch ( IOException ex )
			{
			throw new IsamException(IsamException.ESYSTEM,ex);
			}
	}

	public int read (byte[] b) throws IsamException
		{ return read (b,0,b.length); }
	/**
	 * Returns the number of bytes read, or -1 at end of file, as RandomAccessFile.read does.
	 */
	public synchronized int read (byte[] b, int offs, int len) throws IsamException
	{
		try {
			return osFile.read(b,offs,len);
			}
		catch ( EOFException ex )
			{ throw new IsamException(IsamException.EENDFILE,ex); }
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}
	/**
	 * Same as read here; Encrypted overrides only the Blk variants, so block data should go
	 * through readBlk and writeBlk.
	 */
	public synchronized int readBlk (byte[] b, int offs, int len) throws IsamException
	{
		try {
			return osFile.read(b,offs,len);
			}
		catch ( EOFException ex )
			{ throw new IsamException(IsamException.EENDFILE,ex); }
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}
	/**
	 * Reads two bytes, high byte first; end of file is reported as EENDFILE.
	 */
	public synchronized char readChar () throws IsamException
	{
		try {
			return osFile.readChar();
			}
		catch ( EOFException ex )
			{ throw new IsamException(IsamException.EENDFILE,ex); }
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}
	public synchronized int readInt () throws IsamException
	{
		try {
			return osFile.readInt();
			}
		catch ( EOFException ex )
			{ throw new IsamException(IsamException.EENDFILE,ex); }
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}

	public synchronized long tell () throws IsamException
	{
		try {
			return osFile.getFilePointer();
			}
		catch ( EOFException ex )
			{ throw new IsamException(IsamException.EENDFILE,ex); }
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}

	public synchronized long length () throws IsamException
	{
		try {
			return osFile.length();
			}
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}
	public synchronized void setLength (long nlen) throws IsamException
	{
		try {
			osFile.setLength(nlen);
			}
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}

	public synchronized void seek (long pos) throws IsamException
	{
		try {
			osFile.seek(pos);
			}
		catch ( EOFException ex )
			{ throw new IsamException(IsamException.EENDFILE,ex); }
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}

	public void write (byte[] b) throws IsamException
		{ write (b,0,b.length); }
	public synchronized void write (byte[] b, int offset, int len) throws IsamException
	{
		try {
			osFile.write(b,offset,len);
			}
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}
	/**
	 * Encrypted replaces this with a version that encrypts the block before writing the same
	 * number of bytes.
	 */
	public synchronized void writeBlk (byte[] b, int offset, int len) throws IsamException
	{
		try {
			osFile.write(b,offset,len);
			}
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}
	public synchronized void writeChar (int v) throws IsamException
	{
		try {
			osFile.writeChar(v);
			}
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}
	public synchronized void writeInt (int v) throws IsamException
	{
		try {
			osFile.writeInt(v);
			}
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}

	/**
	 * The lock object is closed before the file, so its recorded locks are released while the
	 * file's channel can still release them.
	 */
	public synchronized void close () throws IsamException
	{
		try {
			channel.close();
			osFile.close();
			}
		catch ( IOException ex )
			{ throw new IsamException(ex); }
	}

	/**
	 * checkReopen runs in finally, so a lock call that leaves the file or the lock object closed,
	 * such as an interrupted blocking lock, still leaves this object usable, even when the call
	 * itself throws.
	 */
	public synchronized void fcntl (int cmd, FLock arg) throws IsamException
	{
		try {
			channel.fcntl(cmd,arg);
			}
		finally
			{ checkReopen(); }
	}

	/**
	 * A missing file gives EMISSINGFILE; any other failure to delete gives ESYSTEM.
	 */
	public static void unlink (String name) throws IsamException
	{
		File	f = new File(name);

		if ( !f.exists() )
			throw new IsamException(IsamException.EMISSINGFILE);

		if ( !f.delete() )
			throw new IsamException(IsamException.ESYSTEM);
	}

	public static void rename (String src, String dst) throws IsamException
	{
		File	fs = new File(src);
		File	fd = new File(dst);

		if ( !fs.exists() )
			throw new IsamException(IsamException.EMISSINGFILE);

		if ( !fs.renameTo(fd) )
			throw new IsamException(IsamException.ESYSTEM);
	}

	public static OSFile get()
		{ return new OSFile(); }
	/**
	 * A null or empty password gives a plain, unencrypted file.
	 */
	public static OSFile get(String passwd)
	{
		if ( passwd != null && passwd.length() > 0 )
			return new Encrypted(passwd);
		else return new OSFile();
	}

	/**
	 * Every block must have one length. The first readBlk or writeBlk call fixes blkLen. For
	 * example, a first writeBlk of 1024 bytes followed by readBlk of 512 throws EBADARG with
	 * "512!=1024".
	 */
	static class Encrypted extends OSFile
	{
		private		int			blkLen = 0;

		private final Cipher	cipher;
		private final SecretKeySpec	password;
		/**
		 * One fixed IV is used for every block, and each call reinitialises the cipher with it.
		 */
		private final IvParameterSpec iv =
			new IvParameterSpec(new byte [] { 0x7E,(byte)0xC8,(byte)0xEE,(byte)0x99,
											(byte)0xC7,0x73,0x21,(byte)0x8C });

		/**
		 * The password's bytes in the default charset become the Blowfish key. A failure to get
		 * the cipher or build the key is wrapped in a RuntimeException.
		 */
		private Encrypted(String key)
		{
			try {
				cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
				byte[] bKey = key.getBytes();
				password = new SecretKeySpec(bKey,0,bKey.length,"Blowfish");
				}
			catch ( Exception ex )
				{ throw new RuntimeException(ex); }
			encrypt = true;
		}

		// Each block is encrypted from the same IV (see writeBlk), and CFB is a stream mode, so
		// the first len bytes of a block decrypt on their own.
		public byte[] decrypt(byte[] b, int off, int len) throws IsamException
		{
			try {
				// Reinitialising resets the cipher, so a call never continues from the state of an
				// earlier one.
				cipher.init(Cipher.DECRYPT_MODE,password,iv);
				return cipher.doFinal(b,off,len);
				}
			catch ( InvalidKeyException ex )
				{ throw new IsamException(ex); }
			catch ( IllegalBlockSizeException ex )
				{ throw new IsamException(ex); }
			catch ( BadPaddingException ex )
				{ throw new IsamException(ex); }
			catch ( InvalidAlgorithmParameterException ex )
				{ throw new IsamException(ex); }
		}

		public void writeBlk(byte[] b, int offset, int len) throws IsamException
		{
			try {
				if ( blkLen != len )
					{
					if ( blkLen != 0 )
						throw new IsamException(IsamException.EBADARG,len+"!="+blkLen);
					else blkLen = len;
					}
				// The cipher restarts from the IV for each block, so blocks can be decrypted alone
				// and in any order. With CFB and NoPadding the output is exactly len bytes, which
				// the next line writes from offset 0.
				cipher.init(Cipher.ENCRYPT_MODE,password,iv);
				super.writeBlk(cipher.doFinal(b,offset,len),0,len);
				}
			catch ( InvalidKeyException ex )
				{ throw new IsamException(ex); }
			catch ( IllegalBlockSizeException ex )
				{ throw new IsamException(ex); }
			catch ( BadPaddingException ex )
				{ throw new IsamException(ex); }
			catch ( InvalidAlgorithmParameterException ex )
				{ throw new IsamException(ex); }
		}
		/**
		 * Ciphertext is read into a temporary buffer and only the bytes actually read are
		 * decrypted into b at offs. On 0 or -1, b is left unchanged and the count is returned as
		 * is.
		 */
		public int readBlk(byte[] b, int offs, int len) throws IsamException
		{
			int		Return = 0;

			try {
				if ( blkLen != len )
					{
					if ( blkLen != 0 )
						throw new IsamException(IsamException.EBADARG,len+"!="+blkLen);
					else blkLen = len;
					}
				byte[] in = new byte[len];
				cipher.init(Cipher.DECRYPT_MODE,password,iv);
				if ( (Return=super.readBlk(in,0,len)) > 0 )
					cipher.doFinal(in,0,Return,b,offs);
				return Return;
				}
			catch ( InvalidKeyException ex )
				{ throw new IsamException(ex); }
			catch ( IllegalBlockSizeException ex )
				{ throw new IsamException(ex); }
			catch ( BadPaddingException ex )
				{ throw new IsamException(ex); }
			catch ( ShortBufferException ex )
				{ throw new IsamException(ex); }
			catch ( InvalidAlgorithmParameterException ex )
				{ throw new IsamException(ex); }
		}
	}

	// true when blocks are stored encrypted (OSFile.Encrypted)
	public boolean encrypt;

	/**
	 * Decrypts len bytes of b from off, for blocks read with read() instead of readBlk(). A plain
	 * file stores them as they are, so this returns a copy.
	 */
	public byte[] decrypt(byte[] b, int off, int len) throws IsamException
	{
		byte[] Return = new byte[len];
		System.arraycopy(b,off,Return,0,len);
		return Return;
	}
}
