package IT.gallaza.isam;

public class IsamException extends Exception {

  public static final int EDUPL = 100; /* Record dup */
  public static final int ENOTOPEN = 101; /* File not opened */
  public static final int EBADARG = 102; /* Illegal argument */
  public static final int EBADKEY = 103; /* Illegal key description */
  public static final int ETOOMANY = 104; /* Too many open files */
  public static final int EBADFILE = 105; /* Bad isam file format */
  public static final int ENOTEXCL = 106; /* Non-exclusive access */
  public static final int ELOCKED = 107; /* Record locked */
  public static final int EKEXISTS = 108; /* key already exists */
  public static final int EPRIMKEY = 109; /* Is primary key */
  public static final int EENDFILE = 110; /* End/Begin of file */
  public static final int ENOREC = 111; /* No record found */
  public static final int ENOCURR = 112; /* No current record */
  public static final int EFLOCKED = 113; /* File locked by another process */
  public static final int EFNAME = 114; /* File name too long */
/*
 *      ISAM - fatal errors
 */
  public static final int EBADMEM = 116; /* Can't alloc memory */
  public static final int EBADCOLL = 117; /* Bad custom collating */
  public static final int ELOGREAD = 118; /* Cannot read log file record */
  public static final int EBADLOG = 119; /* Record format of transaction-log file cannot be recognized */
  public static final int ELOGOPEN = 120; /* Cannot open transaction-log file */
  public static final int ELOGWRIT = 121; /* Cannot write to transaction-log file */
  public static final int ENOTRANS = 122; /* Not in transaction */
  public static final int ENOBEGIN = 124; /* Beginning of transaction not found */
  public static final int EBADOPENMODE = 125; /* incompatible operation with open mode */
  public static final int ENOTSUPP = 126; /* function not supported */
  public static final int EDISKFULL = 127;
  public static final int ERECCHANGED = 128; /* Rec changed since read */
  public static final int ENOLOCKS = 129; /* No more locks available */
  public static final int EMISSINGFILE = 130; /* missing file */
  public static final int EPERMISSION = 131; /* invalid permission */
  public static final int EFILEEXISTS = 132; /* file exixsts */
  public static final int ESYSTEM = 133; /* system error */
  public static final int EUNKNOWN = 134; /* Unknown error */
  public static final int EINTERRUPT = 135; //interrotto

  public static final int ETOOMANYCONNS = 150;  //too many connections
  public static final int EMALFORMEDURL = 151; //malformed url
  public static final int EIIOPCONNECT = 152; //error on connection
  public static final int EIIOPNOPERM = 153; //no permission

  /**
   * Indexed by error code minus 100, so entry order must match the constants; 115 and 123 have no
   * constant and map to empty text.
   */
  final static String[] errMess = {
      "duplicate record", "file not open", "illegal argument",
      "illegal key desc", "too many files open", "bad isam file format",
      "non-exclusive access", "record locked", "key already exists",
      "is primary key", "end/begin of file", "no record found",
      "no current record", "file locked", "file name too long", "",
      "can't alloc memory", "bad custom collating",
      "Cannot read log file record",
      "Record format of transaction-log file cannot be recognized",
      "Cannot open transaction-log file",
      "Cannot write to transaction-log file", "Not in transaction", "",
      "Beginning of transaction not found",
      "incompatible operation with open mode", "function not supported",
      "disk full", "rec changed", "no more locks available", "missing file",
      "invalid permission", "file exixsts", "system error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error", "Unknown error",
      "Too many connections", "Malformed url", "Error on connection: error in iserrio", "Error on connection: no permission",
      "Unknown error", };

  /**
   * Codes below 100 or past the table fall back to EUNKNOWN, so the lookup never goes out of
   * bounds; iserrno still keeps the caller's raw code.
   */
  private static int getErrCode(int err) {
    return (err >= 100 && err - 100 < errMess.length) ? err : EUNKNOWN;
  }

  private int iserrno;
  private Exception iserrio;

  public Exception getIserrio() {
    return iserrio;
  }
  public int getIserrno() {
    return iserrno;
  }

  /**
   * Skipping stack capture makes construction cheap when these are thrown for routine conditions
   * such as end of file, but traces come out empty.
   */
  public Throwable fillInStackTrace() {
    return this;
  }

  public IsamException(Exception ex) {
    this(ESYSTEM, ex);
  }
  public IsamException(int errno) {
    this(errno, (Exception) null);
  }
  public IsamException(int errno, String msg) {
    // The optional detail is appended in parentheses, e.g. code 111 with "k1" gives "no record
    // found(k1)".
    super(errMess[getErrCode(errno) - 100] +
          ((msg == null) ? "" : ("(" + msg + ")")));
    iserrno = errno;
  }
  public IsamException(int errno, Exception errio) {
    // The cause's toString becomes the detail text, and the cause is also kept for getIserrio.
    this(errno, (errio == null) ? null : errio.toString());
    iserrio = errio;
  }
}
