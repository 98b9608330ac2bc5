/*
 * Converts numeric I/O error codes, or exceptions, into a two-character file status, a status
 * message and an optional extended status, all written onto the given DataStream. The int `map`
 * handles packed status codes directly and looks up numbered codes in a table. The exception
 * overload routes CobolIOException codes and any code that JavaToVelteraError recognises through
 * that same table. Both return 0 for statuses that begin with '0' and a nonzero error number
 * otherwise.
 */
package com.veltera.io;

/**
 * This class maps default errors for files
 */
public class FileStatusDefault implements FileStatus {

    /**
     * The result is 0 for a success-class status, errNum unchanged for a known error, or 134 for
     * an unlisted code; the status is always written to cf before returning.
     */
    public int map(int errNum, String extFs, DataStream cf, int op) {
        int f,s;
        // The caller's extended status is applied first, so the cases below only fill in their own
        // default when extFs is null or empty and leave a supplied value alone, except 104 and the
        // default case, which overwrite it.
        if (extFs != null && extFs.length() > 0)
            cf.setExtendedStatus(extFs);
        // A code whose bits 16 to 30 are all set carries the status itself: bits 8 to 15 are the
        // first character and bits 0 to 7 the second, so 0x7FFF3335 becomes "35" with an empty
        // message.
        if ((errNum & 0x7FFF0000) == 0x7FFF0000) {
            f = (errNum & 0xFF00) >>> 8;
            s = (errNum & 0xFF);
            cf.setFileStatus(""+(char)f+(char)s);
            cf.setStatusMessage("");
            // Only the first status character decides success, so "05" returns 0 and "35" returns
            // the packed errNum unchanged.
            if (f == '0')			/* '0x' => success */
                return 0;
            else						/* any other first digit => error */
                return errNum;
        }
        // Numbered codes from here on; every case that breaks returns errNum as given, so the
        // caller still sees the original number alongside the status.
        switch (errNum) {

            case 100:
                cf.setFileStatus("22");
                cf.setStatusMessage("duplicate record");
                break;

            case 101:
                // The same code 101 yields a different status depending on the operation: ops 6 to
                // 9 and 262 to 264 give "47", 4 and 5 give "49", 3 gives "48", and any other op
                // gives "42".
                switch(op) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 262:
                    case 263:
                    case 264:
                        cf.setFileStatus("47");
                        cf.setStatusMessage("wrong open mode or access mode for start/read");
                        if (extFs == null || extFs.length() == 0)
                            cf.setExtendedStatus("02");
                        break;
                    case 4:
                    case 5:
                        cf.setFileStatus("49");
                        cf.setStatusMessage("wrong open mode or access mode for rewrite/delete");
                        if (extFs == null || extFs.length() == 0)
                            cf.setExtendedStatus("02");
                        break;
                    case 3:
                        cf.setFileStatus("48");
                        cf.setStatusMessage("wrong open mode or access mode for write");
                        if (extFs == null || extFs.length() == 0)
                            cf.setExtendedStatus("02");
                        break;
                    default:
                        cf.setFileStatus("42");
                        cf.setStatusMessage("file not open");
                        break;
                }
                break;

            case 103:
                cf.setFileStatus("9g");
                cf.setStatusMessage("Bad key description");
                break;

            case 104:
                cf.setFileStatus("94");
                cf.setStatusMessage("too many files open");
                // This case sets "10" unconditionally, replacing any extended status the caller
                // passed in.
                cf.setExtendedStatus("10");
                break;

            case 105:
                cf.setFileStatus("98");
                cf.setStatusMessage("file corrupt");
                break;

            case 113:
                cf.setFileStatus("61");
                cf.setStatusMessage("file locked");
                break;

            case 122:
                cf.setFileStatus("9E");
                cf.setStatusMessage("transaction error");
                break;

            case 126:
                cf.setFileStatus("9B");
                cf.setStatusMessage("operation not permitted");
                break;

            case 129:
                cf.setFileStatus("53");
                cf.setStatusMessage("no more locks available");
                break;

            case 107:
                cf.setFileStatus("51");
                cf.setStatusMessage("record locked");
                break;

            case 110:
                cf.setFileStatus("10");
                cf.setStatusMessage("end/begin of file");
                break;

            case 111:
                cf.setFileStatus("23");
                cf.setStatusMessage("no record found");
                break;

            case 112:
                cf.setFileStatus("46");
                cf.setStatusMessage("no current record defined");
                break;

            case 130:
                cf.setFileStatus("35");
                cf.setStatusMessage("missing file");
                break;

            case 139:
                cf.setFileStatus("24");
                cf.setStatusMessage("invalid write");
                break;

            case 140:
                cf.setFileStatus("9D");
                cf.setStatusMessage("no remappable error");
                break;

            case 138:
                cf.setFileStatus("49");
                cf.setStatusMessage("file not open for I-O");
                if (extFs == null || extFs.length() == 0)
                    cf.setExtendedStatus("01");
                break;
            case 137:
                cf.setFileStatus("48");
                cf.setStatusMessage("file not open for OUTPUT or I-O");
                if (extFs == null || extFs.length() == 0)
                    cf.setExtendedStatus("01");
                break;
            case 136:
                cf.setFileStatus("47");
                cf.setStatusMessage("file not open for INPUT or I-O");
                if (extFs == null || extFs.length() == 0)
                    cf.setExtendedStatus("01");
                break;

            case 147:
                cf.setFileStatus("9N");
                cf.setStatusMessage("Network error");
                break;
            case 135:
                cf.setFileStatus("41");
                cf.setStatusMessage("already open");
                break;
            case 133:
                cf.setFileStatus("30");
                cf.setStatusMessage("permanent I/O error");
                break;

            case 131:
                cf.setFileStatus("37");
                cf.setStatusMessage("invalid permission");
                if (extFs == null || extFs.length() == 0)
                    cf.setExtendedStatus("07");
                break;
            case 142:
                cf.setFileStatus("37");
                cf.setStatusMessage("invalid open mode");
                if (extFs == null || extFs.length() == 0)
                    cf.setExtendedStatus("09");
                break;

            case 141:
                cf.setFileStatus("38");
                cf.setStatusMessage("file closed with lock");
                break;

            case 102:
                cf.setFileStatus("39");
                cf.setStatusMessage("file mismatch");
                break;

            case 143:
                cf.setFileStatus("43");
                cf.setStatusMessage("invalid delete/rewrite in sequential mode");
                break;

            case 145:
                cf.setFileStatus("44");
                cf.setStatusMessage("boundary violation");
                break;

            case 149:
                cf.setFileStatus("9X");
                cf.setStatusMessage("Encryption's key missing");
                break;

            // Codes 200 to 206 produce statuses beginning with '0' and return 0 at once, so
            // callers treat them as successful operations with an informational status.
            case 201:
                cf.setFileStatus("04");
                cf.setStatusMessage("wrong record length in read");
                return 0;

            case 200:
                cf.setFileStatus("02");
                cf.setStatusMessage("duplicate key detected");
                return 0;

            case 202:
                cf.setFileStatus("05");
                cf.setStatusMessage("optional file created");
                return 0;

            case 203:
                cf.setFileStatus("05");
                cf.setStatusMessage("optional file missing");
                return 0;

            case 206:
                cf.setFileStatus("07");
                cf.setStatusMessage("non-reel/unit device");
                return 0;

            case 205:
                cf.setFileStatus("0D");
                cf.setStatusMessage("command execution failed");
                return 0;

            default:
                // Any unlisted code becomes '9' followed by the character whose code is errNum,
                // e.g. 65 gives "9A"; the decimal number goes to the extended status and the
                // return value is forced to 134.
                cf.setFileStatus("9"+(char)errNum);
                cf.setStatusMessage("unknown error");
                cf.setExtendedStatus(""+errNum);
                errNum=134;
        }
        return errNum;
    }

    public int map(Exception ex, DataStream cf, int op) {
        // A CobolIOException already carries a runtime error number, so it is mapped directly with
        // an empty extended status, which lets the table defaults apply.
        if (ex instanceof CobolIOException) {
            return map(((CobolIOException) ex).getErrNum(), "", cf, op);
        }
        // 134 from the converter means no specific mapping; any other number goes through the
        // table like a native code.
        int errNum = JavaToVelteraError.map(ex);
        if (errNum != 134) {
            return map(errNum, "", cf, op);
        }
        // For unmapped exceptions the exception message becomes both the status message and the
        // extended status, or "Unknown" when it has none.
        cf.setFileStatus("9"+(char)errNum);
        String exMsg = ex.getMessage();
        if (exMsg != null) {
            cf.setStatusMessage(ex.getMessage());
            cf.setExtendedStatus(ex.getMessage());
        } else {
            cf.setStatusMessage("Unknown");
            cf.setExtendedStatus("Unknown");
        }
        return 134;
    }
}
