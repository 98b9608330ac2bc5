/*
 * Base class for COBOL file handlers: it turns a logical file name into candidate OS paths, picks
 * one, opens it through the subclass's peerOpen, and checks open mode and status before each
 * record operation. Every operation first calls initOperation, which resets the status fields,
 * records the operation in lastOp and marks this file as the last used one; path prefixes and
 * remote-file (ISF) checks later depend on that mark. openMode is a bit set: 1 means readable and
 * 2 means writable, and close resets it to 0. WHILE LIKE filters set by like() after start() are
 * tested through isLike().
 */
package com.veltera.io;

import com.veltera.logger.Logger;
import com.veltera.logger.LoggerFactory;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.FactoryData;
import com.veltera.rts.FuzzyRegexp;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.VelteraSystem;
import com.veltera.rts.RuntimeErrorsNumbers;
import com.veltera.rts.print.LocalSpoolPrinter;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

public abstract class BaseFile implements CobolFile, RuntimeErrorsNumbers
{
	static final String rcsid="$Id: BaseFile.java 24712 2017-11-13 15:21:03Z builder $";
	
	/**
	 * Both flags are read once when the class is initialised, so later changes to these properties
	 * have no effect.
	 */
	public static final boolean
		acu_compat = Config.getProperty(".properties.acu_compat", false),
		input_nolock = Config.getProperty(".file.input_nolock", false);

	protected int accessMode;
	
	/**
	 * Built once in the constructor with this file and its operation code, rather than for each
	 * failing call.
	 */
	protected final InvalidKeyException
		invNoRec,
		invDupl;
	protected final AtEndException atEnd;
	protected final String name;
	/**
	 * Holds the whole record area: init uses the parent of the given variable when it has one.
	 */
	private ICobolVar buffer;
	private int
		maxRecordLen,
		minRecordLen;
	/**
	 * Reset to "00", "00" and "" by initOperation at the start of every operation.
	 */
	private String
		intFileStatus,
		extendedStatus,
		statusMessage;
	private boolean optional;
	/**
	 * Bit 1 means readable and bit 2 means writable, so 3 is read and write; 0 means not open.
	 */
	private int openMode = 0;
	private CobolIOException lastException;
	/**
	 * Holds the current operation code, with 0x100 added when the read asked for a lock.
	 */
	private int lastOp;
	private String osPath;
	/**
	 * Set by setCloseLock and kept for the object's lifetime; once set, open fails with error
	 * 135... no, with error 141.
	 */
	private boolean closeLock;
	/**
	 * Set from the type getFullPaths reports; the low four bits give the kind and bit 0x20 marks
	 * binary.
	 */
	private int fileType;
	/**
	 * Lock flags from the last myPeerOpen; they drive isMultilock and the masking of encrypted
	 * record data in the logs.
	 */
	private int openLock;
	
	/**
	 * Fetched again on each open and null before the first open, so no operation logs until then.
	 */
	private Logger log;
	protected boolean
		lockAutomatic,
		assignExt;
	/**
	 * Set to 0 for an input open when input_nolock is on, and to all bits set otherwise.
	 */
	protected int lockMask;
	
	/**
	 * Converts record bytes to and from the file's code set; setCodeSet replaces it.
	 */
	private DataPickPut pickPut = DataPickPut.get();

	/**
	 * Holds a WHILE LIKE test over the concatenated key fields; flags carry the case and trim
	 * options.
	 */
	static abstract class WhileLike {
		protected ICobolVar[] key;
		protected final int flags;
		
		WhileLike(ICobolVar[] key, int flags) {
			this.key = key;
			this.flags = flags;
		}
		
		abstract boolean isLike();
	}

	static class WhileLikeRE extends WhileLike {
		private final java.util.regex.Pattern regex;
		
		WhileLikeRE(ICobolVar[] key, int flg, String rgx) 
		throws java.util.regex.PatternSyntaxException
		{
			super(key, flg);
			// The case-insensitive options apply only when every bit of LIKE_NOT_CS is set in the
			// flags.
			int ci = (flg & ICobolVar.LIKE_NOT_CS)==ICobolVar.LIKE_NOT_CS ? (java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE) : 0;
			this.regex = java.util.regex.Pattern.compile(rgx, ci);
		}
		
		/**
		 * Joins the current values of all key parts into one string, trims it as the flags ask and
		 * tests it against the pattern.
		 */
		boolean isLike() {
			final String input, input0;
			if (key.length == 1) {
				input0 = key[0].toString();
			} else {
				StringBuffer sb = new StringBuffer(255);
				for (int i=0; i<key.length; i++) {
					sb.append(key[i].toString());
				}
				input0 = sb.toString();
			}
			// The masked flags choose a left, right or two-sided trim; any other value leaves the
			// input as is.
			switch (flags & ICobolVar.LIKE_TRIM) {
			case ICobolVar.LIKE_L_TRIM:
				input = Factory.leftTrim(input0);
				break;
			case ICobolVar.LIKE_R_TRIM:
				input = Factory.rightTrim(input0);
				break;
			case ICobolVar.LIKE_TRIM:
				input = input0.trim();
				break;
			default:
				input = input0;
			}
			// matches() needs the whole string to match, so for key "ABC  " and pattern "A.C" only
			// a right or full trim succeeds.
			return regex.matcher(input).matches();
		}
	}

	static class WhileLikeApprox extends WhileLike {
		private final FuzzyRegexp fuzzyRE;
		private final int maxErrs;
		
		WhileLikeApprox(ICobolVar[] key, int flg, String rgx, int maxErrs) 
		throws java.util.regex.PatternSyntaxException
		{
			super(key, flg);
			// Uses the same joining and trimming as WhileLikeRE, but accepts input within maxErrs
			// edits of the pattern.
			boolean ci = (flg & ICobolVar.LIKE_NOT_CS)==ICobolVar.LIKE_NOT_CS;
			this.maxErrs = maxErrs;
			this.fuzzyRE = new FuzzyRegexp(rgx, ci);
		}
		
		boolean isLike() {
			final String input, input0;
			if (key.length == 1) {
				input0 = key[0].toString();
			} else {
				StringBuffer sb = new StringBuffer(255);
				for (int i=0; i<key.length; i++) {
					sb.append(key[i].toString());
				}
				input0 = sb.toString();
			}
			switch (flags & ICobolVar.LIKE_TRIM) {
			case ICobolVar.LIKE_L_TRIM:
				input = Factory.leftTrim(input0);
				break;
			case ICobolVar.LIKE_R_TRIM:
				input = Factory.rightTrim(input0);
				break;
			case ICobolVar.LIKE_TRIM:
				input = input0.trim();
				break;
			default:
				input = input0;
			}
			return fuzzyRE.isInDistance(maxErrs, input);
		}
	}

	/**
	 * Per-context state: the cached prefix text, its parsed array and the FactoryData captured
	 * when the object is created.
	 */
	static class MyProperties {
		private String filePrefixDesc = "";
		private String[] filePrefixArray;
		private final FactoryData fd = Factory.getCurrent();
		
		FactoryData getFd() {
			return fd;
		}
	}
	
	/**
	 * Looks up the instance stored in VelteraSystem under this class and creates and stores one on
	 * first use.
	 */
	private static MyProperties get() {
		MyProperties Return = (MyProperties)VelteraSystem.get(MyProperties.class);
		if(Return == null) {
			VelteraSystem.set(MyProperties.class, 
					Return = new MyProperties());
		}
		return Return;
	}

	/**
	 * Follows a chain of property values used as names until no property is found or a name
	 * repeats. With .a=b and .b=a, the call for "b" finds "a" already seen and returns "b".
	 */
	private static String getVar(String v, Set founds) {
		String env = Config.getProperty(("."+v).toLowerCase(), null);
		if(env == null || founds.contains(env))
			return v;
		founds.add(env);
		return getVar(env, founds);
	}
	/**
	 * The key is lower-cased with '-' turned into '_'. The chain is followed only in acu_compat
	 * mode; otherwise the direct value is returned, or null.
	 */
	private static String getVar(String v) {
		String env = Config.getProperty(("."+v).toLowerCase().replace('-','_'), null);
		if(acu_compat && env != null) {
			HashSet founds = new HashSet();
			founds.add(v);
			founds.add(env);
			return getVar(env, founds);
		}
		return env;
	}
	
	/**
	 * Only parts after the first that start with '$' are looked up, without the prefix; when no
	 * property exists the token itself is kept.
	 */
	private static String getItemN(String tk)
	{
		if (tk.charAt(0) == '$') 
		{
			return Config.getProperty(("."+tk.substring(1)).toLowerCase(), tk);
		}
		return tk;
	}

	/**
	 * A "$X" token tries prefix+X and then X; a plain token tries prefix+token. Either way the
	 * token is returned unchanged when nothing is found.
	 */
	private static String getItem1(String tk, String prfx)
	{
		String Return;
		if (tk.length() > 0 && tk.charAt(0) == '$') 
		{
			if ((Return = getVar(prfx+tk.substring(1))) == null) 
			{
				Return = getVar(tk.substring(1));
			}
		} else	// normal item (nothing)
		{
			Return = getVar(prfx+tk);
		}
		if(Return != null) {
			return Return;
		} else {
			return tk;
		}
	}

	/**
	 * With env naming on, each path part may be replaced by a property value. For example "cust"
	 * with the property .cust=/data/cust becomes "/data/cust".
	 */
	public static String expandFileName(String name) {
		final char sep = File.separatorChar;
		String prfx = Config.getProperty(".file.env_naming_prefix", 
				".file.env_naming.prefix", "");
		if (name.indexOf(sep) >= 0) 
		{
			StringBuffer Return = new StringBuffer();
			StringTokenizer st = new StringTokenizer(name, File.separator, true);
			for(int i=0; st.hasMoreTokens(); i++) {
				String tk = st.nextToken();
				if (File.separator.equals(tk)) 
				{
					Return.append(tk);
				} else
				{
					// Only the first part gets the naming prefix and lookups of plain names; later
					// parts are expanded only when they start with '$'.
					if(i == 0) {
						Return.append(getItem1(tk, prfx));
					} else {
						Return.append(getItemN(tk));
					}
				}
			}
			return Return.toString();
		} else
		{
			return getItem1(name, prfx);
		}
	}
	/**
	 * True only for IndexFile subclasses other than the relative, sequential and line-sequential D
	 * variants.
	 */
	public static boolean isIndexFile(BaseFile file) {
		return file instanceof IndexFile
			&& !(file instanceof RelativeDFile)
			&& !(file instanceof SequentialDFile)
			&& !(file instanceof LineSequentialDFile);
	}
	/**
	 * Picks the prefix property by the kind of the last used file, falling back to the binary or
	 * sequential prefix from fileType. The list is parsed again only when the text changes.
	 */
	public static String[] getFilePrefix(int fileType)
	{
		String fp = "";
		MyProperties myProp = get();
		// open calls initOperation before resolving paths, so here this is normally the file being
		// opened.
		BaseFile lastUsedFile = myProp.getFd().getTdd().lastUsedFile;
		if (lastUsedFile instanceof IndexFile)
		{
			if (lastUsedFile instanceof RelativeDFile) 
			{
				fp = Config.getProperty(".file.relative_file_prefix", 
						".relative_file_prefix", "").trim();
			} else if (lastUsedFile instanceof SequentialDFile || lastUsedFile instanceof LineSequentialDFile)
			{
				fp = Config.getProperty(".file.sequential_file_prefix", 
						".sequential_file_prefix","").trim();
			}
			else
			{
				fp = Config.getProperty(".file.indexed_file_prefix", 
						".indexed_file_prefix","").trim();
			}
		} else if (fileType == 32) // binary
		{
			fp = Config.getProperty(".file.binary_file_prefix", 
					".binary_file_prefix", "").trim();
		} else // sequential
		{
			fp = Config.getProperty(".file.sequential_file_prefix", 
					".sequential_file_prefix", "").trim();
		}
		// An empty kind-specific prefix falls back to the general file prefix.
		if (fp.equals(""))
		{
			fp = Config.getProperty(".file.prefix",
				".file_prefix", "").trim();
		}
		// The text is compared with the cached one, so the same prefix is not parsed again on each
		// open.
		if (!fp.equals(myProp.filePrefixDesc))
		{
			myProp.filePrefixDesc = fp;
			if (fp.length() > 0)
			{
				if(fp.toLowerCase().startsWith("isf://") ||
						fp.toLowerCase().startsWith("@") ||
						fp.toLowerCase().contains(" @") ||
						fp.toLowerCase().contains(" isf://")) {
					myProp.filePrefixArray = fp.split(" ");
				} else {
					PathTokenizer st = new PathTokenizer(fp);
					int nt = st.countTokens();
					if (nt > 0)
					{
						myProp.filePrefixArray = new String[nt];
						for (int i = 0; i < nt; i++)
						{
							myProp.filePrefixArray[i] = st.nextToken();
						}
					}
				}
			} else
			{
				myProp.filePrefixArray = null;
			}
		}
		return myProp.filePrefixArray;
	}

	/**
	 * Resolves a COBOL file name into the candidate OS paths, applying
	 * the configured prefixes, suffix and case rules.
	 */
	public static String[] getFullPaths(String path, int[] fileType)
	{
		// Surrounding double quotes are removed only when both the first and the last character
		// are quotes.
		String name = path.toString().trim();
		if (name.length() > 0 && name.charAt(0) == '\"' && name.charAt(name.length()-1) == '\"')
		{
			name = name.substring(1, name.length()-1);
		}
		String file_case = "";
		if (Config.getProperty(".file.env_naming", false)) 
		{
			name = expandFileName(name);
		} else if (name.length() > 3 && name.charAt(0) == '-' && name.charAt(2) == ' ')
		{
			switch (name.charAt(1))
			{
				case 'E' :
				case 'e' :
					name = Config.getProperty("." + name.substring(3).trim().toLowerCase(), "");
					break;
				default :
			}
		}
		// cwd is placed directly before relative names and prefixes, with no separator added
		// between them.
		final String 
			separator = Config.getProperty(".file.prefix_separator", 
				".file_prefix.separator", File.separator).trim(),
			cwd = com.veltera.rts.File.getcwd(separator);

		char dash;
		// "PRINTER?" gets type 17 and skips case, prefix and suffix handling.
		if ("PRINTER?".equalsIgnoreCase(name))
		{
			fileType[0] = 17;
			return new String[] {name};
		} else if (name.length() > 3 
				&& name.charAt(2) == ' '
				&& ((dash = name.charAt(0)) == '-' 
					|| dash == '+'))	// file type
		{
			if (dash == '+') // binary
			{
				fileType[0] = 32;
			} else
			{
				fileType[0] = 16;
			}
			// '-' starts at 16 and '+' at 32 (binary); the letter adds the subtype. "+P lp" gives
			// 33, which getFileType reads as 1 and isBinary as true.
			switch (name.charAt(1))
			{
				case 'F' :
				case 'f' :
					fileType[0] |= 0;
					name = name.substring(3).trim();
					// "-F" names skip prefixes and suffix; a relative name only gets cwd placed
					// before it.
					if (isAbsolutePath(name))
					{
						return new String[] {name};
					} else
					{
						return new String[] {cwd + name};
					}
				case 'P' :
				case 'p' :
					fileType[0] |= 1;
					return new String[] {name};
				case 'Q' :
				case 'q' :
					// The name becomes "-p spooler-direct" when LocalSpoolPrinter handles the
					// queue name, or "-p spooler" otherwise.
					if(LocalSpoolPrinter.handleDashQPrinter(name.substring(3).trim())) {
						name = "-p spooler-direct";
					} else {
						name = "-p spooler";
					}
					fileType[0] |= 1;
					return new String[] {name};
				case 'S' :
				case 's' :
					// The letter stays in stdName, so "-S in" compares "S in" with "s in" and
					// gives 16|2 = 18. Any other "-S" name falls through to normal resolution.
					String stdName = name.substring(1);
					if(stdName.equalsIgnoreCase("s in"))
					{
						fileType[0] |= 2;
						return new String[] {name};
					} else if(stdName.equalsIgnoreCase("s out"))
					{
						fileType[0] |= 3;
						return new String[] {name};
					} else if(stdName.equalsIgnoreCase("s err"))
					{
						fileType[0] |= 4;
						return new String[] {name};
					}
					break;
				default :
			}
		}
		// Only the first letter counts: L or l lower-cases the name, U or u upper-cases it, and
		// anything else leaves it alone.
		file_case = Config.getProperty(".file.case", file_case);
		if (file_case.length() > 0)
		{
			if (file_case.charAt(0) == 'L' || file_case.charAt(0) == 'l') // lower
			{
				name = name.toLowerCase();
			} else if (file_case.charAt(0) == 'U' || file_case.charAt(0) == 'u') // UPPER
			{
				name = name.toUpperCase();
			}
		}
		// A dash form with an unknown letter, such as "+X f", still carries 32 here and so selects
		// the binary prefix.
		String[] filePrefix = getFilePrefix(fileType[0]);
		// Normal files are reported as type 0; only the special forms above return a non-zero
		// type.
		fileType[0] = 0;
		String[] Return;
		// The suffix is added only to names without a dot, so "cust" with suffix "dat" becomes
		// "cust.dat" but "cust.idx" is left alone.
		String fileSuffix = 
			(name.indexOf('.') == -1) ? getFileSuffix() : "";
		// Each prefix gives one candidate. With prefixes "/data/" and "work", name "cust" and
		// separator "/", the results are "/data/cust" and cwd+"work/cust".
		if (filePrefix != null && filePrefix.length > 0 
			&& (getApplyFilePath() || !isAbsolutePath(name)))
		{
			Return = new String[filePrefix.length];
			for (int i = 0; i < filePrefix.length; i++)
			{
				if (isAbsolutePath(filePrefix[i]))
				{
					if (filePrefix[i].endsWith(separator))
					{
						Return[i] = filePrefix[i] + name + fileSuffix;
					} else 
					{
						Return[i] = filePrefix[i] + separator + 
									name + fileSuffix;
					}
				} else
				{
					Return[i] = cwd + filePrefix[i] + separator + name + fileSuffix;
				}
			}
		} else if (isAbsolutePath(name))
		{
			Return = new String[]{name + fileSuffix};
		} else 
		{
			Return = new String[]{cwd + name + fileSuffix};
		}
		return Return;
	}

	private static boolean getApplyFilePath() 
	{
		return Config.getProperty(".file.apply_file_path",
				".apply_file_path", false);
	}
	private static boolean getIoCreates()
	{
		return Config.getProperty(".file.io_creates", 
		       ".io_creates", false);
	}
	private static boolean getExtendCreates()
	{
		return Config.getProperty(".file.extend_creates", 
			   ".extend_creates", false);
	}
	/**
	 * Returns the suffix with a leading dot, or "" when the property is missing or empty.
	 */
	private static String getFileSuffix()
	{
		String fs ;
		if ((fs = Config.getProperty(".file.suffix", 
		         ".file_suffix", null)) == null ||
			 fs.length() == 0)
		{
			return "";
		}
		return "." + fs;
	}
	public BaseFile(String nam, int maxLen, ICobolVar memBuf, 
		int minLen, boolean opt, int am)
	{
		name = nam;
		invNoRec = new InvalidKeyException(111, "", this, OP_READ_KEY);
		invDupl = new InvalidKeyException(100,"", this, OP_WRITE);
		atEnd = new AtEndException(this,OP_READ_NEXT);
		init(nam, maxLen, memBuf, minLen, opt, am);
	}
	
	private void init(String nam, int maxLen, ICobolVar memBuf, 
		int minLen, boolean opt, int am)
	{
		// A field inside a record is replaced by its parent, so the buffer and its default length
		// cover the full record.
		if (memBuf.getIParent() != null)
		{
			buffer = memBuf.getIParent();
		} else
		{
			buffer = memBuf;
		}
		// A zero or negative maximum falls back to the buffer's memory length, and the minimum
		// defaults to the maximum.
		if (maxLen > 0) 
		{
			maxRecordLen = maxLen;
		} else
		{
			maxRecordLen = buffer.getMemoryLength();
		}
		if (minLen > 0)
		{
			minRecordLen = minLen;
		} else 
		{
			minRecordLen = maxRecordLen;
		}
		intFileStatus= "00";
		extendedStatus = "00";
		statusMessage = "";
		optional = opt;
		closeLock = false;
		accessMode = am;
	}

	/**
	 * Marks this file as the last used one; getFilePrefix and checkISF read that mark.
	 */
	private void initOperation(int op) {
		intFileStatus= "00";
		extendedStatus = "00";
		statusMessage = "";
		get().fd.getTdd().lastUsedFile = this;
		lastException = null;
		lastOp = op;
	}

	private void initOperation(int op, boolean lock) {
		initOperation(op);
		if(lock) {
			// Bit 0x100 marks a locking read in lastOp.
			lastOp |= 0x100;
		}
	}

	protected static boolean isAbsolutePath(String path) {
		return path.indexOf(":/") >= 0 ||
			com.veltera.rts.File.isAbsolute(path, new File(path));
	}
	
	public String getOsPath() {
		return osPath;
	}
	
	public Logger getLogger() {
		return log;
	}
	
	/**
	 * Opens the underlying file; every file handler provides
	 * its own implementation.
	 */
	protected abstract void peerOpen(String path, int openType, 
		int lockType);
	protected abstract void peerClose(int opts);
	/**
	 * Records the OS path and lock flags before delegating, so getResourceUniqueId and isMultilock
	 * reflect the last open attempt.
	 */
	private void myPeerOpen(String path, int openType, 
		int lockType) {
		osPath = path;
		openLock = lockType;
		peerOpen(path, openType, lockType);
	}
	
	public boolean isMultilock() {
		return (openLock & LOCK_MULTIPLE) != 0;
	}
	public Object getResourceUniqueId() {
		return osPath;
	}

	/**
	 * Bit 0x10 and the binary bit are masked off, so 16 and 32 both give 0.
	 */
	protected final int getFileType() {
		return fileType & 0xf;
	}

	protected final boolean isBinary() {
		return (fileType & 0x20) > 0;
	}

	public final void open(CobolVar path, int openType, 
		int lockType)
	{
		open((ICobolVar)path, openType, lockType);
	}
	public final void open(ICobolVar path, int openType, 
		int lockType) 
	{
		log = LoggerFactory.get(LoggerFactory.TR_IO);
		if (log != null) {
			StringBuffer msg =new StringBuffer("OPEN:");
			msg.append(name);
			msg.append(", ");
			msg.append(OPEN[openType]);
			msg.append(", lock=");
			msg.append(LOCK[lockType&LOCK_MODE_MASK]);
			if((lockType & 0x80) != 0) {
				msg.append(", AUTOMATIC");
			}
			if((lockType & LOCK_MULTIPLE) != 0) {
				msg.append(", MULTI");
			}
			if((lockType & 0x200) != 0) {
				msg.append(", MASS_UPDATE");
			}
			if((lockType & 0x400) != 0) {
				msg.append(", BULK");
			}
			if((lockType & 0x800) != 0) {
				msg.append(", TRANSACTION");
			}
			log.info(msg.toString());
		}
		// Must run before the already-open check, because lockMask and lockAutomatic are set even
		// when the open then fails.
		if (openType == OPEN_INPUT && input_nolock) {
			lockMask = 0;
		} else {
			lockMask = -1;
		}
		if((lockType & 0x80) != 0) {
			lockAutomatic = true;
		} else {
			lockAutomatic = false;
		}
		// Run before path resolution so the prefix and ISF logic see this file as last used.
		initOperation(OP_OPEN);
		if (openMode != 0)
		{
			CobolIOException.get(135, "", this, 
				OP_OPEN);
			return;
		}
		if (closeLock)
		{
			CobolIOException.get(141, "",this, 
				OP_OPEN);
			return;
		}
		String strPath;
		// With remove_name_spaces set to 1, all spaces inside the name are dropped, not just those
		// at the ends.
		if(Config.getProperty(".file.remove_name_spaces", 0) == 1) {
			strPath = path.toString().trim().replaceAll(" ", "");
		} else {
			strPath = path.toString().trim();
		}
		if (strPath.length() == 0)
		{
			CobolIOException.get(130, "", this, 
				OP_OPEN);
			return;
		}
		
		// For plain indexed files, text after the last dot is removed when strip_extension is 1; a
		// dot at position 0 is kept.
		if (isIndexFile(this) && 
				Config.getProperty(".file.index.strip_extension", 0) == 1) {
			int idx = strPath.lastIndexOf('.');
			if(idx > 0) {
				strPath = strPath.substring(0, idx);
			}
		}
		int[] type = new int[1];
		// An externally assigned name is opened as given, with no prefix, suffix or type handling.
		if(assignExt) {
			myPeerOpen(strPath, openType, lockType);
			return;
		}
		String[] fullPath = getFullPaths(strPath, type);
		fileType = type[0];
		int i;
		// A one-element holder because checkISF may rewrite the path in place.
		String[] intFullPath = new String[1];
		// When the file may be created and there are several prefixes, each candidate is probed
		// with exists; the first that exists is opened.
		if (fullPath.length > 1 && canCreate(openType)) {
			for (i = 0; i < fullPath.length; i++) {
				intFullPath[0] = fullPath[i];
				checkISF(intFullPath, name);
				if (exists(intFullPath[0])) {
					break;
				}
			}
			// If no candidate exists, the first prefix is used, so a new file is created there.
			if (i == fullPath.length) {
				i = 0;
			}
			// exists opens and closes the file, which resets status and marks a close, so the open
			// state is set up again.
			initOperation(OP_OPEN);
		} else { // existing file!
			// Every candidate but the last is tried; error 130 moves on to the next, and any other
			// error stops the open.
			for (i = 0; i < fullPath.length-1; i++) {
				try {
					numPath = i;
					intFullPath[0] = fullPath[i];
					checkISF(intFullPath, name);
					myPeerOpen(intFullPath[0], openType, 
						lockType);
					return;
				} catch(CobolIOException e) {
					if(e.getErrNum() == 130) {
						initOperation(OP_OPEN);
					} else {
						throw e;
					}
				}
			}
		}
		// The last candidate, or the one chosen above, is opened outside any catch, so its errors
		// reach the caller.
		intFullPath[0] = fullPath[i];
		checkISF(intFullPath, name);
		myPeerOpen(intFullPath[0], openType, 
			lockType);
	}

	public final void close()
	{
		close(0);
	}
	/**
	 * peerClose runs even after the not-open check, and openMode becomes 0 afterwards.
	 */
	public final void close(int opts)
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("CLOSE opts="+opts+":");
			msg.append(name);
			log.info(msg.toString());
		}
		initOperation(OP_CLOSE);
		if (openMode == 0)
		{
			CobolIOException.get(101, "", this, 
				OP_CLOSE);
		}
		peerClose(opts);
		openMode = 0;
	}
	public final void closeReel() 
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("CLOSE REEL:");
			msg.append(name);
			log.info(msg.toString());
		}
		initOperation(OP_CLOSE);
		if (openMode == 0)
		{
			CobolIOException.get(101, "", this, 
				OP_CLOSE);
		}
			// Every call, whether or not the file is open, ends with error 206.
			CobolIOException.get(206, "", this, 
				OP_CLOSE);
	}
	public CobolFile key(CobolVar[] key, boolean dup)
	{
		return key((ICobolVar[])key, dup);
	}
	/**
	 * Throws runtime error 3 naming the clause; a handler that supports the clause has to override
	 * this method.
	 */
	public CobolFile key(ICobolVar[] key, boolean dup)
	{
		throw new VelteraRuntimeException(3,
			new IllegalArgumentException("KEY").toString());
	}
	public void keyReset()
	{
		throw new VelteraRuntimeException(3,
            new IllegalArgumentException("KEYRESET").toString());
	}
	public CobolFile relativeKey(NumericVar key)
	{
		return relativeKey((INumericVar)key);
	}
	public CobolFile relativeKey(INumericVar key)
	{
		throw new VelteraRuntimeException(3,
			new IllegalArgumentException("KEY").toString());
	}
	public CobolFile collatingSequence(byte[] cs)
	{
		throw new VelteraRuntimeException(3, 
			new IllegalArgumentException("COLLATING SEQUENCE").toString());
	}
	
	/**
	 * Any non-zero option set is refused with runtime error 3; zero goes to the two-argument
	 * write.
	 */
	public boolean write(boolean lock, int len, int opts)
	{
		if (opts == 0)
		{
			return write(lock, len);
		} else
		{
			throw new VelteraRuntimeException(3,
				new IllegalArgumentException("CONTROL/CONVERSION").
					toString());
		}
	}
	/**
	 * Only logs and checks here: error 101 if the file is not open and 137 if it lacks the write
	 * bit. It then returns false.
	 */
	public boolean write(boolean lock, int len)
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("WRITE:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			msg.append(", len=");
			msg.append(len);
			log.info(msg.toString());
			if (LoggerFactory.get(LoggerFactory.TR_IO_RECORD) != null) {
				// delete past the length is clamped, so this empties the buffer before it is
				// reused for the record text.
				msg.delete(0, msg.capacity());
				msg.append("record-data=");
				// Files opened with LOCK_ENCRYPTED never write record contents to the log.
				if((openLock & LOCK_ENCRYPTED) !=0) {
					msg.append("********Encrypted Value******");
				} else {
					msg.append(buffer.toString());
				}
				log.info(msg.toString());
			}
		}
		initOperation(OP_WRITE);
		if ((openMode & 2) == 0)
		{
			if (openMode == 0) // not open
			{
				CobolIOException.get(101, "", this, 
					OP_WRITE);
			} else  // not writeable
			{
				CobolIOException.get(137, "", this, 
					OP_WRITE);
			}
		}
		/* virtual */
		return false;
	}
	public boolean advance(int nLines, int opts)
	{
		throw new VelteraRuntimeException(3,
			new IllegalArgumentException("ADVANCE").toString());
	}
	public boolean page(int opts)
	{
		throw new VelteraRuntimeException(3,
			new IllegalArgumentException("PAGE").toString());
	}
	public CobolFile setLinage(CobolVar linage)
	{
		return setLinage((ICobolVar)linage);
	}
	public CobolFile setLinage(ICobolVar linage)
	{
		throw new VelteraRuntimeException(3,
			new IllegalArgumentException("LINAGE").toString());
	}
	public CobolFile setLinage(CobolVar linage, CobolVar footing,
		CobolVar top, CobolVar bottom)
	{
		return setLinage((ICobolVar)linage, 
			(ICobolVar)footing, (ICobolVar)top, 
			(ICobolVar)bottom);
	}
	public CobolFile setLinage(ICobolVar linage, 
		ICobolVar footing, ICobolVar top, 
		ICobolVar bottom)
	{
		throw new VelteraRuntimeException(3,
			new IllegalArgumentException("LINAGE").toString());
	}
	public NumericVar getLinageCounter()
	{
		throw new VelteraRuntimeException(3,
			new IllegalArgumentException("LINAGE-COUNTER").toString());
	}
	public int linageCounter()
	{
		throw new VelteraRuntimeException(3,
			new IllegalArgumentException("LINAGE-COUNTER").toString());
	}

	/**
	 * Needs openMode exactly 3 (read and write); any other open mode gives error 138 and a closed
	 * file gives 101.
	 */
	public void rewrite(boolean lock, int len)
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("REWRITE:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			msg.append(", len=");
			msg.append(len);
			log.info(msg.toString());
			if (LoggerFactory.get(LoggerFactory.TR_IO_RECORD) != null) {
				msg.delete(0, msg.capacity());
				msg.append("record-data=");
				if((openLock & LOCK_ENCRYPTED) !=0) {
					msg.append("********Encrypted Value******");
				} else {
					msg.append(buffer.toString());
				}
				log.info(msg.toString());
			}
		}
		initOperation(OP_REWRITE);
		if (openMode != 3)
		{
			if (openMode == 0) // not open
			{
				CobolIOException.get(101, "", this, 
					OP_REWRITE);
			} else  // not writeable
			{
				CobolIOException.get(138, "", this, 
					OP_REWRITE);
			}
		}
	}
	public void delete()
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("DELETE:");
			msg.append(name);
			log.info(msg.toString());
		}
		initOperation(OP_DELETE);
		if (openMode != 3)
		{
			if (openMode == 0) // not open
			{
				CobolIOException.get(101, "", this, 
					OP_DELETE);
			} else  // not writeable
			{
				CobolIOException.get(138, "", this, 
					OP_DELETE);
			}
		}
	}

	public int readNext(boolean lock, CobolVar into)
	{
		return readNext(lock, (ICobolVar)into);
	}

	public int readNext(boolean lock, ICobolVar into)
	{
		// true becomes 1 and false becomes 0, so a lock value above 0 later marks the operation as
		// locking.
		return readNext(lock ? 1 : 0, into);
	}
	public int readNext(int lock, ICobolVar into)
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("READ NEXT:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			log.info(msg.toString());
		}
		initOperation(OP_READ_NEXT, lock > 0);
		// Reading needs bit 1: a closed file gives 101 and an output-only file gives 136.
		if ((openMode & 1) == 0)
		{
			if (openMode == 0) // not open
			{
				CobolIOException.get(101, "", this, 
					OP_READ_NEXT);
			} else  // not readable
			{
				CobolIOException.get(136, "", this, 
					OP_READ_NEXT);
			}
		}
		return 0;
	}
	public int readPrev(boolean lock, CobolVar into)
	{
		return readPrev(lock, (ICobolVar)into);
	}
	public int readPrev(boolean lock, ICobolVar into)
	{
		return readPrev(lock ? 1 : 0, into);
	}
	public int readPrev(int lock, ICobolVar into)
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("READ PREV:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			log.info(msg.toString());
		}
		initOperation(OP_READ_PREVIOUS, lock > 0);
		if ((openMode & 1) == 0)
		{
			if (openMode == 0) // not open
			{
				CobolIOException.get(101, "", this, 
					OP_READ_PREVIOUS);
			} else  // not readable
			{
				CobolIOException.get(136, "", this, 
					OP_READ_PREVIOUS);
			}
		}
		return 0;
	}
	public int readKey(CobolVar[] key, boolean lock, 
		CobolVar into)
	{
		return readKey((ICobolVar[])key, lock, into);
	}
	public int readKey(ICobolVar[] key, boolean lock, 
		ICobolVar into)
	{
		return readKey(key, lock ? 1 : 0, into);
	}
	public int readKey(ICobolVar[] key, int lock, ICobolVar into)
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("READ KEY:");
			msg.append(name);
			msg.append(", lock=");
			msg.append(lock);
			log.info(msg.toString());
		}
		initOperation(OP_READ_KEY, lock > 0);
		if ((openMode & 1) == 0)
		{
			if (openMode == 0) // not open
			{
				CobolIOException.get(101, "", this, 
					OP_READ_KEY);
			} else  // not readable
			{
				CobolIOException.get(136, "", this, 
					OP_READ_KEY);
			}
		}
		return 0;
	}
	public void start(CobolVar[] key, 
		int type, int keyLen)
	{
		start((ICobolVar[])key, type, keyLen);
	}
	/**
	 * Clears any earlier WHILE LIKE filter, so like() must be called after start for a filter to
	 * apply.
	 */
	public void start(ICobolVar[] key, 
		int type, int keyLen) {
		whileLike = null;
		if (log != null) {
			StringBuffer msg =new StringBuffer("START:");
			msg.append(name);
			msg.append(", type=");
			msg.append(START[type]);
			msg.append(", keyLen=");
			msg.append(keyLen);
			log.info(msg.toString());
		}
		initOperation(OP_START);
		if ((openMode & 1) == 0)
		{
			if (openMode == 0) // not open
			{
				CobolIOException.get(101, "", this, 
					OP_START);
			} else  // not readable
			{
				CobolIOException.get(136, "", this, 
					OP_START);
			}
		}
	}
	public void unlock() 
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("UNLOCK:");
			msg.append(name);
			log.info(msg.toString());
		}
		initOperation(OP_UNLOCK);
		if (openMode == 0) // not open
		{
			CobolIOException.get(101, "", this, 
				OP_UNLOCK);
		}
	}
	public void deleteFile(CobolVar path)
	{
		deleteFile((ICobolVar)path);
	}
	public void deleteFile(ICobolVar path)
	{
		if (log != null) {
			StringBuffer msg =new StringBuffer("DELETE FILE:");
			msg.append(name);
			log.info(msg.toString());
		}
		// Refuses an open file with 135, then resolves the name as open does and probes each
		// candidate.
		initOperation(OP_DELETE_FILE);
		if (openMode != 0) // open
		{
			CobolIOException.get(135, "", this, 
				OP_DELETE_FILE);
		}

		String[] fullPath;
		if(Config.getProperty(".file.remove_name_spaces", 0) == 1) {
			fullPath = getFullPaths(path.toString().replace(" ", ""), new int[1]);
		} else {
			fullPath = getFullPaths(path.toString(), new int[1]);
		}
		int i;
		String[] intFullPath = new String[1];
		for (i = 0; i < fullPath.length; i++) {
			intFullPath[0] = fullPath[i];
			checkISF(intFullPath, name);
			if (exists(intFullPath[0])) {
				break;
			}
		}
		// No existing candidate gives error 203.
		if (i == fullPath.length) {
			CobolIOException.get(203, "",this, 
				OP_DELETE_FILE);
		}
	}
	
	/**
	 * The active WHILE LIKE filter; null means no filter, and then isLike returns false.
	 */
	protected WhileLike whileLike;

	public void like(ICobolVar[] key, ICobolVar rgx, int flg) {
    	if(key != null) {
    		// Trailing spaces from the fixed-width field are dropped so they do not become part of
    		// the pattern.
    		String regex = Factory.rightTrim(rgx.toString());
			if (log != null) {
				StringBuffer msg =new StringBuffer("WHILE LIKE:");
				msg.append(regex);
				log.info(msg.toString());
			}
	    	try {
				whileLike = new WhileLikeRE(key, flg, regex);
			} catch (PatternSyntaxException ex) {
				whileLike = null;
				CobolIOException.get(111,
						"28 "+ex.getMessage(), this, OP_START);
			}
    	} else {
    		whileLike = null;
    	}
    }

	public void like(ICobolVar[] key, ICobolVar rgx, 
			int flg, int approx) {
    	if(key != null) {
    		String regex = Factory.rightTrim(rgx.toString());
			if (log != null) {
				StringBuffer msg =new StringBuffer("WHILE LIKE:");
				msg.append(regex);
				log.info(msg.toString());
			}
	    	// The approximate form takes the same trimmed pattern and allows up to approx edits.
	    	whileLike = new WhileLikeApprox(key, flg, regex, approx);
    	} else {
    		whileLike = null;
    	}
	}

	protected boolean isLike() {
    	if (whileLike != null) {
    		return whileLike.isLike();
    	}
    	return false;
    }

	/**
	 * For subclasses, once peerOpen has opened the file in a given mode.
	 */
	protected void setOpenMode(int om) {
		openMode = om;
	}
	public boolean isOpen() {
		return openMode != 0;
	}
	public int getOpenMode() {
		return openMode;
	}
	public boolean isWritable() {
		return (openMode & 2) != 0;
	}

	/**
     * Return the Cobol logical file name.
 	 * @return the name of the file
	 */
	public String getLogicName()
	{
		return name;
	}
	public void setFileStatus(String fs)
	{
		intFileStatus = fs;
	}
	public String getFileStatus()
	{
		return intFileStatus;
	}
	/**
	 * The lock id lives in the shared per-context data, not in this file.
	 */
	public static void setLockId(long lId) {
		get().fd.getTdd().pidLock = lId;
	}
	public static long getLockId() {
		return get().fd.getTdd().pidLock;
	}

	/**
	 * Pads the value to two characters: null or "" becomes "00", "5" becomes "05", and longer
	 * values are kept.
	 */
	public void setExtendedStatus(String fs) 
	{
		int len = (fs == null)? 0 : fs.length();
		switch (len)
		{
			case 0 :
				extendedStatus = "00";
				break;
			case 1:
				extendedStatus = "0" + fs;
				break;
			default :
				extendedStatus = fs;
		}
	}
	public String getExtendedStatus()
	{
		return extendedStatus;
	}
	
	public void setStatusMessage(String fs)
	{
		statusMessage = fs;
	}
	public String getStatusMessage()
	{
		return statusMessage;
	}

	/**
	 * Cobol file can be defined as optional, the meaning is that if a
	 * file with given name doesn't exist, a new empty file is
	 * created. This method returns true, if the file is optional,
	 * false otherwise.
	 * @return true if the file is optional.
	 */
	public boolean isOptional(int mode)
	{
		// IO and EXTEND opens also count as optional when io_creates or extend_creates is on.
		switch(mode)
		{
			case OPEN_IO:
				return optional || getIoCreates();
			case OPEN_EXTEND:
				return optional || getExtendCreates();
		}
		return optional;
	}
	/**
	 * OUTPUT may always create; INPUT, IO and EXTEND may create only when isOptional allows it;
	 * other modes never create.
	 */
	private boolean canCreate(int mode)
	{
		switch(mode)
		{
			case OPEN_OUTPUT:
				return true;
			case OPEN_INPUT:
			case OPEN_IO:
			case OPEN_EXTEND:
				return isOptional(mode);
			default:
				return false;
		}
	}
	/**
	 * Probes a path by opening it for input with no lock and closing it again. The optional,
	 * closeLock and lastOp values are saved and restored afterwards.
	 */
	private boolean exists(String path)
	{
		boolean
			opt = optional,
			cl = closeLock;	// save close lock
		final int myLastOp = lastOp;
		try
		{
			// Without this, opening a missing optional file could succeed and make it look as if
			// it exists.
			optional = false; // check if really exists
			closeLock = false;
			myPeerOpen(path, OPEN_INPUT, 0);
			close();
		} catch(CobolIOException ex)
		{
			int errNum = ex.getErrNum();
			// Only 130 and 147 mean absent; any other failure still counts as a file that exists.
			if (errNum == 130 || errNum == 147)
			{
				return false;	// not found
			}
			// Clears the status left by the failed probe so it does not leak into the real open.
			setFileStatus("00");
			return true;
		} finally
		{
			optional = opt;
			closeLock = cl;
			lastOp = myLastOp;
		}
		return true;
	}
	/**
	 * Returns the record bytes after conversion to the file's code set.
	 */
	public final byte[] getBufferRO() {
		return pickPut.toCodeSet(buffer.getBytes());
	}
	public final int getBufferLength() {
		return maxRecordLen;
	}
	/**
	 * Converts the bytes from the file's code set and stores them using the buffer's maximum
	 * length.
	 */
	public final void updateBuffer(byte[] b) {
		buffer.setUsingMaxLen(pickPut.fromCodeSet(b));
	}
	public char[] getBufferAsChars() {
		return buffer.basicToString().toCharArray();
	}
	protected ICobolVar getBufferAsVar() {
		return buffer;
	}

	public int getMinRecordLen() 
	{
		return minRecordLen;
	}
	public int getMaxRecordLen() 
	{
		return maxRecordLen;
	}
	public void setCloseLock()
	{
		closeLock = true;
	}
	/**
	 * peerClose(0) is called on collection and any CobolIOException is ignored.
	 */
	public final void finalize()
	{
		try
		{
			peerClose(0);
		} catch(CobolIOException e) { // nothing to do!!
		}
	}
	public static BaseFile getLastUsedFile()
	{
		return get().fd.getTdd().lastUsedFile;
	}

	public void setLastException(CobolIOException ex) {
		lastException = ex;
	}
	public CobolIOException getLastException() {
		return lastException;
	}
	
	public CobolFile setAssignExt(boolean b) {
		assignExt = b;
		return this;
	}
	
	public int getLastOp() {
		return lastOp;
	}

	public int getAccessMode() {
		return accessMode;
	}
	
	public String toString() {
		return buffer.toString();
	}
	/**
	 * The new table is built for maxRecordLen bytes.
	 */
	public final CobolFile setCodeSet(byte[] cs) {
		pickPut = DataPickPut.get(cs, maxRecordLen);
		return this;
	}

	/**
	 * Backslashes are normalised first, so "C:\\a\\b.dat" gives "b.dat".
	 */
	public static String getBasename(String n) {
		String Return = n.replace('\\', '/');
		if(Return.lastIndexOf('/') >= 0) {
			Return = Return.substring(Return.lastIndexOf('/')+1);
		}
		return Return;
	}
	
	/**
	 * Set in open to the index of the prefix candidate being tried.
	 */
	protected int numPath = 0;
	public int getNumPath() {
		return numPath;
	}
	
    /**
     * True while ISF properties set by checkISF for this file are in place.
     */
    protected boolean isfSet = false;
	public static String getFileServerUrl(String url) {
		String pfx = "isf://";
		if (url.startsWith(pfx)) {
			return url.substring(pfx.length());
		} else {
			pfx = "@";
			if (url.startsWith(pfx)
					&& !url.startsWith("@[")) {
				return url.substring(pfx.length());
			}
		}
		return null;
	}
	/**
	 * Keeps the ISF flag per file between calls.
	 */
	public void checkISF(String[] path, String name) {
		isfSet = checkISF(path, name, isfSet);
	}
	/**
	 * A null name means the per-name default index handler is not consulted.
	 */
	public static boolean checkISF(String[] path, boolean isfSet) {
		isfSet = checkISF(path, null, isfSet);
		return isfSet;
	}
	/**
	 * Returns the new ISF flag and may rewrite path[0], taking off the remote prefix and the host
	 * and port.
	 */
	public static boolean checkISF(String[] path, String name, boolean isfSet) {
		BaseFile lastUsedFile = getLastUsedFile();     
	    // "@" names for plain indexed files go to the else branch when the global or per-name
	    // handler is DynamicVision or DynamicVConnector; everything else is handled here.
	    if (!(lastUsedFile instanceof IndexFile)
					|| lastUsedFile instanceof SequentialDFile
					|| lastUsedFile instanceof RelativeDFile
					|| lastUsedFile instanceof LineSequentialDFile
					|| !path[0].startsWith("@")
					|| (FileTypeManager.getIndexIn() != DynamicVision.class
							&& FileTypeManager.getIndexIn() != DynamicVConnector.class
							&& !(name != null
									&& IndexFile.getDefaultDynamicFile(name) instanceof DynamicVision)
							&& !(name != null
									&& IndexFile.getDefaultDynamicFile(name) instanceof DynamicVConnector))) {
			// A local path clears the ISF properties set earlier, keyed by the file kind and this
			// path's base name.
			if (!path[0].toLowerCase().startsWith("isf://") && !path[0].startsWith("@")) {
	            if (isfSet) {
	            	lastUsedFile = getLastUsedFile();
	            	Logger log = LoggerFactory.get(LoggerFactory.TR_IO);
	            	String ft = "index.", intName = getBasename(path[0]).toLowerCase().replace('-', '_');
	    			if (lastUsedFile instanceof RelativeDFile)
	    				ft = "relative.";
	    			else if (lastUsedFile instanceof SequentialDFile) 
	    				ft = "sequential.";
	    			else if (lastUsedFile instanceof LineSequentialDFile) 
	    				ft = "linesequential.";
	            	// The kind is taken from the last used file; any file other than the relative
	            	// and sequential D kinds uses "index.".
	            	Config.unsetProperty(".file." + ft + intName);
					Config.unsetProperty(".file.remote.host." + intName);
					Config.unsetProperty(".file.remote.port." + intName);
					if (log != null) {
						StringBuffer msg =new StringBuffer("    Unset ISF properties:");
						msg.append(path[0]);
						log.info(msg.toString());
					}
					isfSet = false;
	            }
			} else {
				if (path[0].startsWith("@")) {
					path[0] = path[0].substring(1);
	            } else 
		            path[0] = path[0].substring(6);
	            if (path[0].contains(":")) {
	            	String host = path[0].substring(0, path[0].indexOf(":"));
	            	path[0] = path[0].substring(path[0].indexOf(':') + 1);
	            	String port = "10997";
	            	if (path[0].contains(":")) {
		            	port = path[0].substring(0, path[0].indexOf(":"));
		            	path[0] = path[0].substring(path[0].indexOf(':') + 1);
	            	}
		        	lastUsedFile = getLastUsedFile();
	            	Logger log = LoggerFactory.get(LoggerFactory.TR_IO);
	            	String ft = "index.", intName = getBasename(path[0]).toLowerCase().replace('-', '_');
	    			if (lastUsedFile instanceof RelativeDFile) 
	    				ft = "relative.";
	    			else if (lastUsedFile instanceof SequentialDFile) 
	    				ft = "sequential.";
	    			else if (lastUsedFile instanceof LineSequentialDFile) 
	    				ft = "linesequential.";
					// Routes this base name to com.veltera.io.DynamicRemote, with the host and
					// port stored under matching keys.
					Config.setProperty(".file." + ft + intName, "com.veltera.io.DynamicRemote");
					Config.setProperty(".file.remote.host." + intName, host);
					Config.setProperty(".file.remote.port." + intName, port);
					isfSet = true;
					if (log != null) {
						StringBuffer msg =new StringBuffer("    Found isf:// or @ file type:");
						msg.append(path[0]);
						msg.append(", host = ");
						msg.append(host);
						msg.append(", port = ");
						msg.append(port);
						log.info(msg.toString());
					}
				}
			}
		} else {
			// "@" names are handled by the Vision/VConnector index handlers
			return false;
		}
		return isfSet;
	}
}
