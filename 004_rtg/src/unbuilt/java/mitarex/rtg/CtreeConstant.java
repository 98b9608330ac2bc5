package mitarex.rtg;

public interface CtreeConstant
{
    // Interface for file open
    public static final int Finput = 0;
    public static final int Foutput = 1;
    public static final int Fio = 2;

    // What to do if file exists
    public static final int Fextend = 3;

    /**
     * Open modes 0 to 3 sit in the low two bits; mask with this to read the mode apart from the
     * other flags.
     */
    public static final int Fopen_mask = 3;
    // Write extended as variable and with separators
    public static final int Ftext = 4;
    // Write extended as fixedlength and binary
    public static final int Fbinary = 0;
    // Do not handle files as an extended file
    public static final int Flocal_only = 8;
    // Open file for multi lock automatic record lock
    public static final int Fmulti_lock = 16;
    // rw with multiple records read will not lock all of them
    public static final int Fmulti_records = 32;
    // when creating, truncate any potential file
    public static final int Ftruncate = 64;
    // Lock mode is controlled by next bits
    public static final int Fread_lock = 256;
    /**
     * Fread_lock and Fwrite_lock are single bits, but Fmass_update equals their sum, so test the
     * lock mode by masking with Flock_mask and comparing, not by testing one bit.
     */
    public static final int Fwrite_lock = 512;
    public static final int Fbuffered = 1024;
    public static final int Fmass_update = 1536;
    /**
     * Covers bits 256, 512 and 1024, so Fbuffered and Fmass_update both fall under the lock mode
     * field.
     */
    public static final int Flock_mask = 1792;

    // The file we open is a "device" - internal
    public static final int Fis_device = 2048;

    // Open file for single lock with granular locking
    public static final int Fopt_lock = 4096;
    /**
     * From here on each flag takes its own bit above the lock field and can be ORed freely.
     */
    public static final int Fappend = 8192;

    // open records in a transaction
    public static final int Ftrans = 0x4000;
    public static final int Fbulk_addition = 0x8000;


    //
    // Error codes.
    //
    public static final short E_SYS_ERR             = 1; // cteSysErr,
    public static final short E_PARAM_ERR           = 2; // cteParamErr,
    public static final short E_TOO_MANY_FILES      = 3; // cteTooManyFiles,
    public static final short E_MODE_CLASH          = 4; // cteModeClash,
    public static final short E_REC_LOCKED          = 5; // cteRecLocked,
    public static final short E_BROKEN              = 6; // cteBroken,
    public static final short E_DUPLICATE           = 7; // cteDuplicate,
    public static final short E_NOT_FOUND           = 8; // cteNotFound,
    public static final short E_UNDEF_RECORD        = 9; // cteUndefRecord,
    public static final short E_DISK_FULL           = 10; // cteDiskFull,
    public static final short E_FILE_LOCKED         = 11; // cteFileLocked,
    public static final short E_REC_CHANGED         = 12; // cteRecChanged,
    public static final short E_MISMATCH            = 13; // cteMismatch,
    public static final short E_NO_MEMORY           = 14; // cteNoMemory,
    public static final short E_MISSING_FILE        = 15; // cteMissingFile,
    public static final short E_PERMISSION          = 16; // ctePermission,
    public static final short E_NO_SUPPORT          = 17; // cteNoSupport,
    public static final short E_NO_LOCKS            = 18; // cteNoLocks,
    public static final short E_INTERFACE           = 19; // cteInterface,
    public static final short E_LICENSE_ERR         = 20; // cteLicenseErr,
    public static final short E_UNKNOWN_ERR         = 21; // cteUnknownErr,
    public static final short E_TRANSACTION         = 22; // cteTransactionErr,
    /**
     * Codes of 100 and up are warnings, kept apart from the error range of 1 to 22.
     */
    public static final short W_NO_SUPPORT          = 100;
    public static final short W_DUP_OK              = 101;

    /**
     * These Java-side codes count down from 99, below the warnings, so they never clash with the 1
     * to 22 range.
     */
    public static final short E_JAVA_NOTINIT        = 99;
    public static final short E_JAVA_ALREADYINIT    = 98;
    public static final short E_JAVA_THRDALREADYUSED= 97;


    //
    // Key fetch conditions(FetchCondT)
    //
    public static final int F_EQUALS        = 0; // Fequals      key equals the current input value
    public static final int F_NOT_LESS      = 1; // Fnot_less    key is not less than the input value
    public static final int F_GREATER       = 2; // Fgreater     key is greater than the current input value
    public static final int F_LESS          = 3; // Fless        key is less than the input value (end of file)
    public static final int F_NOT_GREATER   = 4; // Fnot_greater key is not greater than the current input value


    //
    // Configuration operations (ConfOpT)
    // Verb parts
    public static final int CONF_OP_INIT = 4; // Finit
    /**
     * Verb values 4 to 8 lie above the adjective values 0 to 3.
     */
    public static final int CONF_OP_ADDINST = 5; // Faddinst
    public static final int CONF_OP_ADDLOCINST = 6; // Faddlocinst
    public static final int CONF_OP_ADDFILE = 7; // Faddfile
    // Adjectives
    public static final int CONF_OP_SETGLOBAL = 0; // Fsetglobal
    public static final int CONF_OP_SETINST = 1; // Fsetinst
    public static final int CONF_OP_SETLOCINST = 2; // Fsetlocinst
    public static final int CONF_OP_SETFILE = 3; // Fsetfile
    // Final
    public static final int CONF_OP_TERM = 8; // Fterm
}
