/*
 * Command-line tool that opens each named ISAM file and prints its dictionary: key count, record
 * size, index node size, record count, version and each key's parts. Depending on the flags, it
 * then verifies the file, rebuilds its index, or both. Option arguments must come before the file
 * names. Every error is raised as an ExitException carrying a code and a message, so main can end
 * the JVM while call returns the code to a caller. The check opens a second handle on the same
 * file: one handle walks an index in order while the other looks each distinct key up again.
 */
package IT.gallaza.isam;

/**
 *
 * JCheck test program.
 *
 */

public class JCheck implements IsamConst
{
    /**
     * Printed as the error message whenever exit is given a null message.
     */
    final static String usage =
        "JCheck [-e<enckey>][-crfy] <file-names>\n" +
        "    -e<enckey> key for encryption\n" +
        "    -c         check\n" +
        "    -r         rebuild\n" +
        "    -f         force rebuild\n" +
        "    -y         don't ask confirmation" ;
    

    /**
     * Unchecked, so it can unwind out of any depth of mainNoExit without every method declaring
     * it.
     */
    public static class ExitException extends RuntimeException
    {
        public final int code;
        public final String msg;
        
        public ExitException(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }
    
    /**
     * Only bit 0x80 is tested and other bits are ignored: 0x80 and 0x81 both give "char
     * descending", 0 gives "char ascending".
     */
    public static String skpt(int t)
    {
        // bit 0x80 marks a descending key part
        if ((t & 0x80) != 0) {
            return "char descending";
        } else {
            return "char ascending";
        }
    }

    /**
     * Never returns normally, so no statement after an exit call runs; a null message means "print
     * the usage text".
     */
    public static void exit(int code, String msg) throws ExitException
    {
        if (msg != null) {
            throw new ExitException(code, msg);
        } else {
            throw new ExitException(code, usage);
        }
    }

    public static void exit(int code)
    {
        exit(code, null);
    }

    public static void main(String argv[])
    {
        try {
            mainNoExit(argv);
        } catch(ExitException ex) {
            System.err.println(ex.msg);
            System.exit(ex.code);
        }
    }
    /**
     * Returns 0 on success or the ExitException code; any other runtime exception still propagates
     * to the caller.
     */
    public static int call(String argv[])
    {
	try {
	    mainNoExit(argv);
	    return 0;
        } catch(ExitException ex) {
            System.err.println(ex.msg);
            return ex.code;
        }
    }

    public static void mainNoExit(String argv[]) throws ExitException
    {
	Isam isfld = null;
        DictInfo64 info = new DictInfo64();
        KeyDesc key = new KeyDesc64();
        boolean check = false;
        boolean rebuild = false;
        boolean dontAskConfirm = false;
        boolean force = false;
        String ek = null;
	int i, j, k;

	// Parsing stops at the first argument that does not start with '-', and a lone "-" is taken as
	// a file name; several flags may share one argument, as in "-cry".
	for (i = 0; i < argv.length
                 && argv[i].length() > 0
                 && argv[i].charAt(0) == '-'
                 && argv[i].length() > 1; i++)
        {
            for (j = 1; j < argv[i].length(); j++)
            {
                switch (argv[i].charAt(j))
                {
                case 'c':
                    check = true;
                    break;
                case 'r':
                    rebuild = true;
                    break;
                case 'y':
                    dontAskConfirm = true;
                    break;
                case 'f':
                    force = true;
                    break;
                case 'e':
                    // The key is the rest of the same argument, and letters after 'e' are not
                    // parsed as flags: "-cexyz" sets check and gives the key "xyz"; setting j to
                    // the length ends the inner loop.
                    j++;
                    if (j < argv[i].length())  {
                        ek = argv[i].substring(j);
                    } else {
                        exit(40, "Missing encryption key");
                    }
                    j = argv[i].length();
                    break;
                default:
                    exit(1, null);
                }
            }
        }
 
       
        // At least one file name must follow the options, otherwise usage is printed with code 1.
        if (argv.length - i < 1) {
            exit(1, null);
	}
        
	for (; i < argv.length; i++) {

	    try
	    {
		isfld = new Isam(argv[i], 1024, false, ek);
	    
		isfld.indexInfo(info);
		System.out.println("file " + argv[i]);
		System.out.println("nkeys=" + info.di_nkeys + ",recsize="
			   + info.di_recsize64 + ",idxsize=" + info.di_idxsize
			   + ",nrecords=" + info.di_nrecords64
                           + ",version=" + isfld.getVersion());
		
		// Key numbers passed to indexInfo start at 1 and run up to di_nkeys inclusive.
		for (j = 1; j <= info.di_nkeys; j++) {
		    isfld.indexInfo(key, j);
		    // ISDUPS is printed only when k_flags is exactly 1; any other value shows as ISNODUPS.
		    System.out.println("   key=" + j + 
			       ",flags="
			       + (key.k_flags == 1 ? "ISDUPS" : "ISNODUPS")
			       + ",nparts=" + key.k_nparts);
		    for (k = 0; k < key.k_nparts; k++)
		    {
			System.out.println("      part=" + k + ",start=" 
				   + key.k_part[k].kp_start +
				   ",leng=" + key.k_part[k].kp_leng +
				   ",type=" + skpt(key.k_part[k].kp_type));
		    }	    
		}  

                // The second handle is needed by check, and it is closed as soon as the check
                // ends.
                if (check) {
                    Isam isfl2 = new Isam(argv[i], 1024, false, ek);
                    check(isfld, isfl2, info);
                    isfl2.close();
                }

                // The handle is closed before rebuild reopens the same file with a different mode
                // value.
                isfld.close();
                
                if (rebuild) {
                    isfld = new Isam(argv[i], 2050, false, ek);
                    rebuild(isfld, dontAskConfirm, force);
                    isfld.close();
                }
            }
	    catch(IsamException ex)
	    {
                // Any IsamException stops the whole run with code 99, so later file names are not
                // processed.
                exit(99, ""+ex);
	    }	
	}

    }

    /**
     * Reads the index area from the first node address in blocks of di_idxsize bytes and
     * classifies each block by its first byte. A trailing partial block is not counted: length
     * 10300, first node 1024, node size 1024 gives 9 nodes. Bad nodes are all reported before the
     * single exit with code 31.
     */
    private static void checkNodes(Isam isam,
                                   DictInfo64 info)
    {
        boolean ok = true;
        OSFile f = isam.getFd();
        long seek = isam.getFirstNodeAddr();
        long i;
        try {
            byte[] b = new byte[info.di_idxsize];
            long nNodes = (f.length() - seek)/info.di_idxsize;
            System.out.println("Nodes count      ... " + nNodes);
            f.seek(seek);
            int branch = 0;
            int leaf = 0;
            int recdel = 0;
            int deleted = 0;
            int key = 0;
            for (i = 0; i < nNodes; i++) {
                f.readBlk(b, 0, b.length);
                // the first byte of each node tells its kind
                switch(b[0]) {
                  case TreeManager.LEAF_NODE:
                    leaf += 1;
                    break;
                  case TreeManager.RECDEL_NODE:
                    recdel += 1;
                    break;
                  case TreeManager.DELETED_NODE:
                    deleted += 1;
                    break;
                  case TreeManager.KEY_NODE:
                    key += 1;
                    break;
                  case TreeManager.BRANCH_NODE:
                    branch += 1;
                    break;
                  default:
                    ok = false;
                    System.out.println("Unknown node " + 
                               Integer.toHexString(b[0] & 0xFF)
                               + ",pos=" + seek);
                    break;
                }
                // Kept in step with each block read so an unknown node is reported at its own
                // offset.
                seek += info.di_idxsize;
            }
        } catch(IsamException ex) {
            exit(30, ""+ex);
        }
        if (!ok) exit(31, "Invalid node(s)");
    }

    /**
     * Runs in this order: node scan, a full sequential read, a walk of every index, the
     * deleted-record chain, the deleted-node chain, and the data-file length. The first failure
     * exits with its own code.
     */
    public static void check(Isam isam, Isam isam2, DictInfo64 info)
    {
        KeyDesc key = new KeyDesc64();
        KeyDesc key0 = new KeyDesc64();
        long srec = 0, drec = 0, xrec = 0, dlen= 0;

        checkNodes(isam, info);
        byte[] recNew = new byte[info.di_recsize64];
        byte[] recOld = new byte[info.di_recsize64];
        key0.k_flags = 0;
        key0.k_nparts = 0;

        System.out.print("Sequential read  ...");
        try {
            // The loop ends only through an exception; end-of-file or no-record is the normal way
            // out, and srec counts only successful reads, so an empty file gives 0.
            isam.read(recNew, 0);
            srec += 1;
            for (;;) {
                isam.read(recNew, 2);
                srec += 1;
            }
        } catch(IsamException ex) {
            if (ex.getIserrno() != IsamException.EENDFILE
                && ex.getIserrno() != IsamException.ENOREC)
            {
                exit(5, "Error on read next: " + ex);
            } else if (srec > info.di_nrecords64) {
                exit(14, "Corrupted tree: found " + srec + " record(s)");
            }
        }
        System.out.println(" Ok (" + srec + " record(s) found)");
        for (int i = 1; i <= info.di_nkeys; i++)
        {
            try {
                long timeStart = System.currentTimeMillis();
                isam.indexInfo(key, i);
                Util.memset(recNew, (byte)0, info.di_recsize64);
                Util.memset(recOld, (byte)0, info.di_recsize64);
                long nrec = 0;
                long urec = 0;
                System.out.print("Checking index " + i + " phase1 ...");
                if (srec > 0)
                {
                    // Both handles are positioned at the start of the same index before the walk.
                    isam.start(key, 0, recNew, 0);
                    // the second handle looks up by the same index
                    isam2.start(key, 0, recNew, 0);
                    for (;;) 
                    {
                        try {
                            isam.read(recNew, 2);
                        } catch(IsamException ex1) {
                            if (ex1.getIserrno() == IsamException.EENDFILE) break;
                            exit(9, "Error on read next: " + ex1);
                        }
                        nrec += 1;
                        if (nrec > info.di_nrecords64) {
                            exit(16, "Corrupted tree: found " + nrec 
                                    + " record(s)");
                        }
                        // Consecutive records differ in at least one key part only when a new key
                        // value begins. That record is saved in recOld, and the equal-read on the
                        // second handle must return a byte-identical record. The read overwrites
                        // recNew, but the first handle keeps its own position.
                        if (notEqual(recNew, recOld, key))
                        {
                            urec += 1;
                            Util.memcpy(recOld, 0, recNew, 0,
                                    info.di_recsize64);
                            try {
                                isam2.read(recNew, 5);
                            } catch (IsamException ex1) {
                                exit(9, "Error on read equal: " + ex1);
                            }
                            if (Util.memcmp(recNew, 0, recOld, 0, info.di_recsize64) != 0) {
                                exit(6, "Corrupted tree, recnum=" + 
                                           isam.getRecNum());
                            }
                        }
                    }
                }

                // Every index must yield exactly as many records as the sequential read.
                if (nrec != srec) {
                    exit(18, " Invalid record(s) count idx: expected " + srec 
                            + " found " + nrec);
                } else {
                    System.out.println(" Ok (time=" 
                            + (System.currentTimeMillis() - timeStart)+ " ms, "
                            + urec + " unique key(s))");
                }

            } catch(IsamException ex1) {
                exit(11, "Error : " + ex1);
            }
        }
        System.out.print("Checking del.rec.chain  ...");
        try {
            drec = isam.checkDeleteRecords();
        } catch (IsamException ex1) {
            exit(20, "Error " + ex1);
        }
        System.out.println(" Ok (" + drec + " record(s))");
        if (srec != info.di_nrecords64) {
            exit(21, "Tree inconsistency: rec=" + srec + "!= totrec=" + info.di_nrecords64);
        }
        System.out.print("Checking del.node.chain ...");
        try {
            xrec = isam.checkDeleteNodes();
        } catch (IsamException ex1) {
            exit(20, "Error " + ex1);
        }
        System.out.println(" Ok (" + xrec + " node(s))");
        try {
            dlen = isam.getDataLength();
        } catch (IsamException ex1) {
            exit(20, "Error " + ex1);
        }
        System.out.print("Checking datafile length...");
        // Each record slot, live or deleted, is expected to take recsize+1 bytes. For example, 10
        // live and 2 deleted records of 100 bytes give 12*101 = 1212.
        long elen =  (srec + drec) * (info.di_recsize64 + 1);
        if (dlen != elen) {
            exit(22, "Data file inconsistency: expected=" + elen
                    + ", actual=" + dlen);
        }
        System.out.println(" Ok (" + dlen + ")");
    }

    public static void rebuild(Isam isam)
    {
        rebuild(isam, false, false);
    }

    /**
     * Without -y, one byte is read from standard input and only 'y' or 'Y' proceeds. A read
     * failure leaves c at 0, so nothing is rebuilt and nothing is reported.
     */
    public static void rebuild(Isam isam,
                        boolean dontAskConfirm,
                        boolean force)
    {
        int c = 0;
        if (dontAskConfirm) {
            c = 'y';
        } else {
            System.out.println("WARNING!! This operation will delete and rebuild the index");
            System.out.println("Do you want to continue? (y/n)");
            try {
                c = System.in.read();
            } catch(Exception x) {
            }
        }
        if (c == 'y' || c == 'Y') {
            try {
                System.out.print("rebuilding ... ");
                if (force) {
                    // With force, the rebuild writes its progress to standard output.
                    isam.rebuild(force, System.out);
                } else {
                    isam.rebuild();
                }
                System.out.println("Ok");
            } catch(IsamException ex) {
                exit(9, "Error in rebuilding: " + ex);
            }
        }
    }

    /**
     * True as soon as any key part differs byte for byte at the same offset in both records. A key
     * with no parts always compares as equal.
     */
    static boolean notEqual(byte[] rec1, byte[] rec2, KeyDesc key)
    {
        if (key.k_nparts > 0) {
            for (int i = 0; i < key.k_nparts; i++) {
                if (Util.memcmp(rec1, key.k_part[i].kp_start,
                                rec2, key.k_part[i].kp_start,
                                key.k_part[i].kp_leng) != 0)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
