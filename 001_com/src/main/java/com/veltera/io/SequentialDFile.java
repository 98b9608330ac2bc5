/*
 * Presents a sequential file as an indexed file with no keys. The constructors hand their
 * arguments to IndexFile and record whether records vary in length. getClazz then uses an
 * explicitly given handler class, or else the sequential type that FileTypeManager returns for
 * fixed or variable records. isSeqInConfig builds a handler from a configuration property keyed by
 * the file name, and isInConfig routes the base class's lookup to it.
 */
package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.DynamicFile;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.KeyDescription;

import java.io.File;

public class SequentialDFile extends IndexFile {

	/**
	 * One shared empty key array, so no key is ever described for these files.
	 */
	public static final KeyDescription[] KEYS = new KeyDescription[0];

	private final boolean varLen;

	public SequentialDFile(String nam, int maxLen, ICobolVar memBuf,
			int minLen, boolean opt, int am) {
		super(nam, maxLen, memBuf, minLen, opt, am);
		// Variable length needs a minimum that differs from the maximum: min 10 and max 80 gives
		// true, while min 0 and max 80, or min 80 and max 80, gives false.
		varLen = minLen != 0 && maxLen != minLen;
	}

	public SequentialDFile(String nam, int maxLen, ICobolVar memBuf,
			int minLen, boolean opt, int am, Class clazz) {
		super(nam, maxLen, memBuf, minLen, opt, am, clazz);
		varLen = minLen != 0 && maxLen != minLen;
	}

	public SequentialDFile(String nam, int maxLen, ICobolVar memBuf,
			int minLen, boolean opt, int am, String clazz) {
		super(nam, maxLen, memBuf, minLen, opt, am, clazz);
		varLen = minLen != 0 && maxLen != minLen;
	}

	protected Class getClazz() {
		if (_clazz != null) {
			return super.getClazz();
		}
		return FileTypeManager.getSequential(varLen);
	}

	protected KeyDescription[] getKeys() {

		return KEYS;
	}

	public static final DynamicFile isSeqInConfig(String name, boolean varLen) {
		DynamicFile df = null;
		if (name != null) {
			// Only the last path part counts, so "data/CUST-FILE.dat" is looked up as
			// ".file.sequential.cust_file.dat".
			name = new File(name).getName();
			// look up a configured handler for the unqualified file name
			String prop = Config.getProperty(
					".file.sequential." + name.toLowerCase().replace('-', '_'), null);
			if (prop != null) {
				try {
					Class clazz = FileTypeManager.getSequential(prop);
					// The configured class needs a public no-argument constructor; reflection
					// failures are rethrown wrapped in VelteraRuntimeException, and null comes
					// back when the name is null or no property is set.
					df = (DynamicFile) clazz.newInstance();
				} catch (IllegalAccessException ex) {
					throw new VelteraRuntimeException(ex);
				} catch (InstantiationException ex) {
					throw new VelteraRuntimeException(ex);
				}
			}
		}
		return df;
	}

	public static final DynamicFile isSeqInConfig(String name) {
		DynamicFile df = null;
		if (name != null) {
			name = new File(name).getName();
			// look up a configured handler for the unqualified file name
			String prop = Config.getProperty(
					".file.sequential." + name.toLowerCase().replace('-', '_'), null);
			if (prop != null) {
				try {
					Class clazz = FileTypeManager.getSequential(prop);
					df = (DynamicFile) clazz.newInstance();
				} catch (IllegalAccessException ex) {
					throw new VelteraRuntimeException(ex);
				} catch (InstantiationException ex) {
					throw new VelteraRuntimeException(ex);
				}
			}
		}
		return df;
	}

	protected DynamicFile isInConfig(String name) {
		return isSeqInConfig(name);
	}

	public static DynamicFile getDefaultSeqDynamicFile(String name,
			boolean varLen) {
		// The default handler is built for the sequential type that matches fixed or variable
		// records.
		return getDefaultDynamicFile(name, FileTypeManager.getSequential(varLen));
	}

}
