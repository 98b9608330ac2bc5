package mitarex.rtg;

public interface CtreeConstant {

  // File open and creation modes - these can be combined by ORing
  public static final int Finput = 0x0;        // open for input (default)
  public static final int Foutput = 0x1;       // open for output (create)
  public static final int Fio = 0x2;           // open for input and output
  public static final int Fextend = 0x3;       // open for extended Cisam mode
  /**
   * The four open modes are values, not bits. Extract them with & Fopen_mask and compare the
   * result. Fextend equals the mask, so Foutput|Fio also reads back as Fextend.
   */
  public static final int Fopen_mask = 0x3;   //  mask for open mode bits
  public static final int Ftext = 0x4;         // open text mode file 
  /**
   * Fbinary is zero, so ORing it changes nothing. Binary mode is simply the absence of Ftext.
   */
  public static final int Fbinary = 0x0;       // open binary mode file
  public static final int Flocal_only = 0x8;   // open local, no network 
  public static final int Fmulti_lock = 0x10;  // enables multi or no locking
  public static final int Fmulti_records=0x20; // multi-user filehandles
  public static final int Ftruncate = 0x40;    // truncate file (non-SQL)
  public static final int Fread_lock = 0x100;  // lock for reading
  public static final int Fwrite_lock = 0x200; // lock for writing
  public static final int Fbuffered = 0x400;   // buffered access
  /**
   * The bits are disjoint, so + here equals |. Fbuffered+Fwrite_lock gives 0x600.
   */
  public static final int Fmass_update = (Fbuffered+Fwrite_lock);
  /**
   * 0x100+0x200+0x400 gives 0x700. Use it to clear or isolate all lock and buffering bits at once.
   */
  public static final int Flock_mask = (Fread_lock + Fwrite_lock + Fbuffered);
  public static final int Fis_device = 0x0800; // raw device open for init
  public static final int Fopt_lock = 0x1000;  // open with optimistic locking
  public static final int Fappend = 0x2000;    // open with append only recno
  public static final int Ftrans = 0x4000;     // open with transactions
  public static final int Fbulk_addition = 0x8000;// bulk addition opens

  // ISE error codes
  public static final short E_SYS_ERR =        1;   
  public static final short E_PARAM_ERR =      2;
  public static final short E_TOO_MANY_FILES = 3;  // number of open files exceeded
  public static final short E_MODE_CLASH =     4;  // conflicting open modes
  public static final short E_REC_LOCKED =     5;
  public static final short E_BROKEN =         6;
  public static final short E_DUPLICATE =      7;
  public static final short E_NOT_FOUND =      8;
  public static final short E_UNDEF_RECORD =   9;
  public static final short E_DISK_FULL =     10;
  public static final short E_FILE_LOCKED =   11;
  public static final short E_REC_CHANGED =   12;
  public static final short E_MISMATCH =      13;  // lock not held on file
  public static final short E_NO_MEMORY =     14;
  public static final short E_MISSING_FILE =	15;			
  public static final short E_PERMISSION =		16;
  public static final short E_NO_SUPPORT =		17;
  public static final short E_NO_LOCKS =      18;
  public static final short E_INTERFACE =	    19;			
  public static final short E_LICENSE_ERR =		20;
  public static final short E_UNKNOWN_ERR=	  21;
  public static final short E_TRANSACTION =		22;

  
  /**
   * Warnings start at 100, clear of the error range 1-22 and the Java codes 96-99, so one short
   * can carry either kind.
   */
  public static final short W_NO_SUPPORT =   100;  // set reclen not supported
  public static final short W_DUP_OK =       101;  // enforced dup on write
  
  // JAVA API specific error codes
  public static final short E_JAVA_NOTINIT =              99;  // no call to ctCreate()
  public static final short E_JAVA_ALREADYINIT =          98;  // multiple ctCreate() calls
  public static final short E_JAVA_THRDALREADYUSED=       97;  // two ctStartThread() calls w/o ctStopThread()
  public static final short E_JAVA_LIB_NOT_SUPPORTED =    96;  // JCSDK not supported in this version
            
  // relational operators - supported by the positioned read operation
  public static final int F_EQUALS =			0;
  public static final int F_NOT_LESS =		1;
  public static final int F_GREATER = 		2;
  public static final int F_LESS =				3;
  public static final int F_NOT_GREATER = 4;

  //config operations
  public static final int CONF_OP_INIT     = 4;   // Complete initialization operation to do immediately after ctConfigure() and offline resource definition 
  public static final int CONF_OP_ADDINST  = 5;   // Add a server instance definition
  public static final int CONF_OP_ADDLOCINST=6;   // Add a local report file server instance definition
  public static final int CONF_OP_ADDFILE  = 7;   // Add a file descriptor definition
  public static final int CONF_OP_SETGLOBAL= 0;   // Set Global config param
  public static final int CONF_OP_SETINST  = 1;   // Set Instance config param
  public static final int CONF_OP_SETLOCINST  = 2;   // Set Local Instance file config param
  public static final int CONF_OP_SETFILE  = 3;   // Set file config param
  public static final int CONF_OP_TERM     = 8;   // Post-access apply step
  
  //Version
  public static final int ctVER_MAJOR =    11;   // Major version
  public static final int ctVER_MINOR =    6;    // Minor version
  public static final int ctVER_MINI =     0;    // Mini version
  /**
   * This exceeds 32767, which is why the version fields are int rather than short like the error
   * codes.
   */
  public static final int ctVER_REVSN =   65103;    // Fully qualified revision number
  public static final int ctVER_REAL_REVSN = 217305;   // Fully qualified real revision number
  /**
   * A leading zero makes a Java int literal octal. It is harmless for zero, but a nonzero value
   * written this way would change meaning.
   */
  public static final int ctVER_BASE_REVSN = 00000;    // Minimum base revision number
  public static final int ctVER_BASE_REAL_REVSN = 00000;  // Minimum base real revision number
  public static final int ctVER_BLDYY=      20;    // Build date's two-digit year, e.g. 16 for 2016
  public static final int ctVER_BLDMM=       2;    // Build date's month, e.g. 07 for July
  public static final int ctVER_BLDDD=      13;    // Build date's day, e.g. 27
  public static final int ctVER_BASE_BLDYY=  20;    // Base Lib Build date's year
  public static final int ctVER_BASE_BLDMM=   2;    // Base Lib Build date's month
  public static final int ctVER_BASE_BLDDD=  13;    // Base Lib Build date's day
  
}
