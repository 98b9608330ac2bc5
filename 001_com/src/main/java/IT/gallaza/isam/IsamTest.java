/*
 * An interactive console driver that exercises an Isam file through its operations. The
 * constructor loops for ever: it prints the menu, reads an operation code and dispatches to one
 * handler method. Each handler prompts on standard input, echoes the values it read, asks for
 * confirmation, then calls the matching Isam method and prints any IsamException. All handlers
 * share the single isfld field, which only the build and open handlers assign, so every other
 * operation acts on whichever file was built or opened last.
 */
package IT.gallaza.isam;

import java.io.IOException;

public class IsamTest {
	/**
	 * Operation codes shared by the menu table and the dispatch switch in the constructor, so a
	 * value changed here changes both.
	 */
	final static int		ISBUILD		= 0;
	final static int		ISOPEN		= 1;
	final static int		ISWRITE		= 2;
	final static int		ISREWRITE	= 3;
	final static int		ISSTART		= 4;
	final static int		ISREAD		= 5;
	final static int		ISDELCURR	= 6;
	final static int		ISDELETE	= 7;
	final static int		ISDELREC	= 8;
	final static int		IS_LOCK		= 9;
	final static int		ISUNLOCK	= 10;
	final static int		ISRELEASE	= 11;
	final static int		ISINDEXINFO	= 12;
	final static int		ISADDINDEX	= 13;
	final static int		ISDELINDEX	= 14;
	final static int		ISREWCURR	= 15;
	final static int		ISREWREC	= 16;
	final static int		ISWRCURR	= 17;
	final static int		ISAUDIT		= 18;
	final static int		ISCLOSE		= 19;
	final static int		ISERASE		= 20;
	final static int		ISWRITELOCK	= 21;
	final static int		ISRENAME	= 22;
	final static int		ISLOGOPEN	= 23;
	final static int		ISLOGCLOSE	= 24;
	final static int		ISBEGIN		= 25;
	final static int		ISCOMMIT	= 26;
	final static int		ISROLLBACK	= 27;
	final static int		ISREBUILD	= 28;
	final static int		ISCHECKDELETERECORDS		= 29;
	/**
	 * Menu rows pairing a padded label with its code as text; help prints them. Not every code has
	 * a row: for example 29 is absent from the menu, yet the constructor still dispatches it.
	 */
	String[][]				operArray	= { 
			{ "isbuild      ", ""+ISBUILD }, 
			{ "isopen       ", ""+ISOPEN },
			{ "iswrite      ", ""+ISWRITE }, 
			{ "isrewrite    ", ""+ISREWRITE },
			{ "isstart      ", ""+ISSTART },
			{ "isread       ", ""+ISREAD },
			{ "isdelcurr    ", ""+ISDELCURR },
			{ "isdelete     ", ""+ISDELETE },
			{ "isdelrec     ", ""+ISDELREC }, { "lock         ", ""+IS_LOCK },
			{ "unlock      ", ""+ISUNLOCK }, { "isrelease   ", ""+ISRELEASE },
			{ "isindexinfo ", ""+ISINDEXINFO }, { "isaddindex  ", ""+ISADDINDEX },
			{ "isdelindex  ", ""+ISDELINDEX }, { "isrewcurr   ", ""+ISREWCURR }, { "isrewrec    ", ""+ISREWREC }, { "iswrcurr    ", ""+ISWRCURR }, 
			{ "isclose     ", ""+ISCLOSE },
			{ "isrebuild   ", ""+ISREBUILD } };
	/**
	 * Current file handle; null until isBuild or isOpen succeeds, and replaced by each later
	 * success.
	 */
	Isam					isfld;
	public static void main(String[] argv) {
		new IsamTest();
	}
	void printEx(Exception ex) {
		System.out.println(ex);
		ex.printStackTrace();
	}
	void help() {
		// Prints four entries per line: a newline follows indexes 3, 7, 11 and so on. With 20 rows
		// that gives five full lines, and the final println adds one blank line.
		for(int i = 0; i < operArray.length; i++) {
			System.out.print(operArray[i][0] + " - " + operArray[i][1] + "  ");
			if (((i +1) % 4) == 0) System.out.println("");
		}
		System.out.println("");
	}
	/**
	 * Builds a decimal number from the digits typed and skips every other character until a
	 * newline; for example "1a2" gives 12. An empty line gives 0, which the menu reads as ISBUILD.
	 * An IOException is treated as end of line. A long input wraps silently past the int range.
	 */
	int readInt() {
		byte input;
		int Return = 0;
		for(;;) {
			try {
				input = (byte)System.in.read();
			}
			catch(IOException ex) {
				input = '\n';
			}
			if (input >= '0' && input <= '9') {
				Return *= 10;
				Return += input - '0';
				continue;
			}
			if (input == '\n') break;
		}
		return Return;
	}
	/**
	 * Keeps only characters at or above the space character, so a carriage return or a tab is
	 * dropped rather than stored. Reading stops at the newline, which is not included in the
	 * result.
	 */
	String readString() {
		String Return = "";
		char input;
		for(;;) {
			try {
				input = (char)System.in.read();
			}
			catch(IOException ex) {
				input = '\n';
			}
			if (input >= ' ') {
				Return += input;
				continue;
			}
			if (input == '\n') break;
		}
		return Return;
	}
	/**
	 * Never returns: the loop ends only through System.exit in the default branch.
	 */
	public IsamTest() {
		int opt;
		for(;;) {
			help();
			opt = readInt();
			System.out.println("Scelta = " + opt);
			switch(opt) {
				case ISBUILD: {
					isBuild();
					break;
				}
				case ISOPEN: {
					isOpen();
					break;
				}
				case ISWRITE: {
					isWrite();
					break;
				}
				case ISREWRITE: {
					isRewrite();
					break;
				}
				case ISSTART: {
					isStart();
					break;
				}
				case ISREAD: {
					isRead();
					break;
				}
				case ISDELCURR: {
					isDelCurr();
					break;
				}
				case ISDELETE: {
					isDelete();
					break;
				}
				case ISDELREC: {
					isDelRec();
					break;
				}
				case IS_LOCK: {
					isLock();
					break;
				}
				case ISUNLOCK: {
					isUnlock();
					break;
				}
				case ISRELEASE: {
					isRelease();
					break;
				}
				case ISINDEXINFO: {
					isIndexInfo();
					break;
				}
				case ISADDINDEX: {
					isAddIndex();
					break;
				}
				case ISDELINDEX: {
					isDelIndex();
					break;
				}
				case ISREWCURR: {
					isRewCurr();
					break;
				}
				case ISREWREC: {
					isRewRec();
					break;
				}
				case ISWRCURR: {
					isWrCurr();
					break;
				}
				// Codes with no handler do nothing and fall back to the menu.
				case ISAUDIT: {
					break;
				}
				case ISCLOSE: {
					isClose();
					break;
				}
				case ISERASE: {
					break;
				}
				case ISWRITELOCK: {
					break;
				}
				case ISRENAME: {
					break;
				}
				case ISLOGOPEN: {
					break;
				}
				case ISLOGCLOSE: {
					break;
				}
				case ISBEGIN: {
					break;
				}
				case ISCOMMIT: {
					break;
				}
				case ISROLLBACK: {
					break;
				}
				case ISREBUILD: {
					isRebuild();
					break;
				}
				case ISCHECKDELETERECORDS: {
					isCheckDeleteRecords();
					break;
				}
				// Any value outside 0 to 29 ends the program.
				default: {
					System.exit(0);
				}
			}
		}
	}
	/**
	 * Accepts a first character of s or y in either case; an empty line counts as no.
	 */
	boolean conferma() {
		System.out.print("conferma(s/n) ");
		String yesNo = readString();
		if (yesNo.length() > 0 && (yesNo.charAt(0) == 'y' || yesNo.charAt(0) == 's' || 
				yesNo.charAt(0) == 'Y' || yesNo.charAt(0) == 'S'))
			return true;
		return false;
	}
	void isOpen() {
		System.out.print("filename         ? ");
		String fileName = readString();

		System.out.print("mode             ? ");
		int mode = readInt();

		System.out.print("strictLock (0/1) ? ");
		boolean strictLock = (readInt() != 0);

		System.out.println("filename         = " + fileName);
		System.out.println("mode             = " + mode);
		System.out.println("strictLock       = " + strictLock);

		if (conferma()) {
			try {
				// isfld is assigned only if the constructor returns, so a failed open keeps the
				// previous handle.
				isfld = new Isam(fileName, mode, strictLock);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isStart() {
		int pIsrecnum = 0;
		KeyDesc key = new KeyDesc();
		System.out.print("key npart? ");
		key.k_nparts = (short)readInt();
		// Zero key parts means positioning by record number. setRecNum runs before the
		// confirmation step, so it stays applied even if the user answers no.
		if (key.k_nparts == 0) {
			System.out.print("pIsrecnum? ");
			pIsrecnum = readInt();
			isfld.setRecNum(pIsrecnum);
		}
		for(int i = 0; i < key.k_nparts; i++) {
			key.k_part[i] = new KeyPart();
			System.out.print("start[" + i + "] ? ");
			key.k_part[i].kp_start = (short)readInt();
			System.out.print("leng [" + i + "] ? ");
			key.k_part[i].kp_leng = (short)readInt();
		}
		System.out.print("key len  ? ");
		int length = readInt();

		System.out.print("----+----1----+----2----+----3----+----4");
		System.out.println("----+----5----+----6----+----7----+----");
		// The key buffer is the typed bytes at their typed length and is not padded to the record
		// size, unlike the record handlers.
		byte[] buffer = readString().getBytes();
	
		System.out.print("mode     ? ");
		int mode = readInt();
	
		if (key.k_nparts == 0)
			System.out.println("pIsrecnum== " + pIsrecnum);
		else {
			System.out.println("key npart= " + key.k_nparts);
			for(int i = 0; i < key.k_nparts; i++) {
				System.out.println("start[" +i+ "] = " + key.k_part[i].kp_start);
				System.out.println("leng [" +i+ "] = " + key.k_part[i].kp_leng);
			}
		}
		System.out.println("length   = " + length);
		System.out.println(new String(buffer));
		System.out.println("mode     = " + mode);
	
		if (conferma()) {
			try {
				isfld.start(key, length, buffer, mode);
				// Shows the record number that start left as current.
				System.out.println("isrecnum = " + isfld.getRecNum());
			}
			catch(IsamException ex) {
				// Only the exception text is printed here, without the stack trace.
				System.out.println(ex);
			}
		}
	}
	void isCheckDeleteRecords() {
		try {
			isfld.checkDeleteRecords();
			System.out.println("Check OK");
		}
		catch(IsamException ex) {
			printEx(ex);
		}
	}
	void isIndexInfo() {
		DictInfo dict = new DictInfo();
		KeyDesc key = new KeyDesc();
		int i;
		try {
			// Reports the file dictionary first, then asks for keys numbered from 1 upward. The
			// first IsamException from a key lookup ends that loop and is swallowed, because it
			// marks the end of the key list. The same KeyDesc object is reused for every key.
			isfld.indexInfo(dict);
			System.out.println("nkeys=" + dict.di_nkeys + ", recsize=" + dict.di_recsize + 
					", idxsize=" + dict.di_idxsize + ", nrecords=" + dict.di_nrecords);
			for(i = 1; ; i++) {
				try {
					isfld.indexInfo(key, i);
					System.out.println("   key=" + i + ", flags=" + key.k_flags + ", nparts=" + key.k_nparts);
					for(int j = 0; j < key.k_nparts; j++) {
						System.out.println("      part=" + j + ", start=" + key.k_part[j].kp_start +
								", leng=" + key.k_part[j].kp_leng + ",type=" +key.k_part[j].kp_type);
					}
				}
				catch(IsamException ex) {
					break;
				}
			}
		}
		catch(IsamException ex) {
			printEx(ex);
		}
	}
	void isRead() {
		if (isfld == null) { System.out.println("nessun file aperto"); return; }
		// The buffer is sized to the record length. The typed text goes at its start and the
		// remaining bytes stay zero.
		byte[] buffer = new byte[isfld.getRecSize()];

		System.out.print("----+----1----+----2----+----3----+----4");
		System.out.println("----+----5----+----6----+----7----+----");
		byte[] buf = readString().getBytes();	
		Util.memcpy(buffer, 0, buf, 0, buf.length);

		System.out.print("mode     ? ");
		int mode = readInt();
	
		System.out.println(new String(buffer));
		System.out.println("mode     = " + mode);

		if (conferma()) {
			try {
				// read fills the buffer in place, so it is printed again afterwards to show the
				// record found.
				isfld.read(buffer, mode);
				System.out.println("isread isrecnum=" + isfld.getRecNum());
				System.out.println(new String(buffer));
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isBuild() {
		short rel, header, node;
		KeyDesc key = new KeyDesc();

		System.out.print("filename ? ");
		String fileName = readString();
	
		System.out.print("rec len  ? ");
		short reclen = (short)readInt();
	
		System.out.print("key flags? ");
		key.k_flags = (short)readInt();
	
		System.out.print("key npart? ");
		key.k_nparts = (short)readInt();
		for(int i = 0; i < key.k_nparts; i++) {
			key.k_part[i] = new KeyPart();
			System.out.print("start[" + i + "] ? ");
			key.k_part[i].kp_start = (short)readInt();
			System.out.print("leng [" + i + "] ? ");
			key.k_part[i].kp_leng = (short)readInt();
			System.out.print("type [" + i + "] ? ");
			key.k_part[i].kp_type = (short)readInt();
		}
	
		System.out.print("mode     ? ");
		int mode = readInt();
	
		System.out.print("header   ? ");
		header = (short)readInt();
	
		System.out.print("node     ? ");
		node = (short)readInt();
	
		System.out.print("rel (1,2)? ");
		rel = (short)readInt();
		// Any answer other than 1 becomes 2; for example 0 or 5 gives rel = 2.
		if (rel != 1)
			rel = 2;
	
		System.out.println("filename = " + fileName);
		System.out.println("rec len  = " + reclen);
		System.out.println("key flags= " + key.k_flags);
		System.out.println("key npart= " + key.k_nparts);
		for(int i = 0; i < key.k_nparts; i++) {
			System.out.println("start[" + i + "] = " + key.k_part[i].kp_start);
			System.out.println("leng [" + i + "] = " + key.k_part[i].kp_leng);
		}
		System.out.println("mode     = " + mode);
		System.out.println("header   = " + header);
		System.out.println("node     = " + node);
		System.out.println("rel      = " + rel);
	
		if (conferma()) {
			try {
				// Both header and node must be positive to use buildNodeSize; otherwise the plain
				// build runs and ignores header, node and rel.
				if (header > 0 && node > 0)
					isfld = Isam.buildNodeSize(fileName, reclen, key, mode, header, node, rel);
				else
					isfld = Isam.build(fileName, reclen, key, mode);
			}
			catch(Exception ex) {
				printEx(ex);
			}
		}
	}
	void isWrite() {
		if (isfld == null) { System.out.println("nessun file aperto"); return; }
		byte[] buffer = new byte[isfld.getRecSize()];
		System.out.print("----+----1----+----2----+----3----+----4");
		System.out.print("----+----5----+----6----+----7----+----\n");
		byte[] buf = readString().getBytes();	
		Util.memcpy(buffer, 0, buf, 0, buf.length);
		// Echoes only the typed bytes, not the zero-padded record that is written.
		System.out.println(new String(buf));
	
		if (conferma()) {
			try {
				isfld.write(buffer);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isWrCurr() {
		if (isfld == null) { System.out.println("nessun file aperto"); return; }
		byte[] buffer = new byte[isfld.getRecSize()];
		System.out.print("----+----1----+----2----+----3----+----4");
		System.out.print("----+----5----+----6----+----7----+----\n");
		byte[] buf = readString().getBytes();	
		Util.memcpy(buffer, 0, buf, 0, buf.length);
		System.out.println(new String(buf));
		
		if (conferma()) {
			try {
				isfld.wrcurr(buffer);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isDelRec() {
		if (isfld == null) { System.out.println("nessun file aperto"); return; }
		// The record is chosen by number, not by key content.
		System.out.print("Numero di record?\n");
		int numrec = readInt();
		System.out.println("Numero di record=" + numrec);
		if (conferma()) {
			try {
				isfld.delrec(numrec);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isDelCurr() {
		if (isfld == null) { System.out.println("nessun file aperto"); return; }
		// Deletes the current record, so a read or start is expected first to set it.
		if (conferma()) {
			try {
				isfld.delcurr();
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isDelete() {
		if (isfld == null) { System.out.println("nessun file aperto"); return; }
		byte[] buffer = new byte[isfld.getRecSize()];
		System.out.print("----+----1----+----2----+----3----+----4");
		System.out.println("----+----5----+----6----+----7----+----");
		byte[] buf = readString().getBytes();	
		Util.memcpy(buffer, 0, buf, 0, buf.length);
		System.out.println(new String(buffer));
					
		if (conferma()) {
			try {
				isfld.delete(buffer, 0);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isRewrite() {
		if (isfld == null) { System.out.println("nessun file aperto"); return; }
		byte[] buffer = new byte[isfld.getRecSize()];
		System.out.print("----+----1----+----2----+----3----+----4");
		System.out.println("----+----5----+----6----+----7----+----");
		byte[] buf = readString().getBytes();	
		Util.memcpy(buffer, 0, buf, 0, buf.length);
		System.out.println(new String(buffer));
		
		if (conferma()) {
			try {
				isfld.rewrite(buffer, 0);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isRewCurr() {
		if (isfld == null) { System.out.println("nessun file aperto"); return; }
		byte[] buffer = new byte[isfld.getRecSize()];
		System.out.print("----+----1----+----2----+----3----+----4");
		System.out.println("----+----5----+----6----+----7----+----");
		byte[] buf = readString().getBytes();	
		Util.memcpy(buffer, 0, buf, 0, buf.length);
		System.out.println(new String(buffer));
	
		if (conferma()) {
			try {
				isfld.rewcurr(buffer, 0);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isRewRec() {
		if (isfld == null) { System.out.println("nessun file aperto"); return; }
		byte[] buffer = new byte[isfld.getRecSize()];
		System.out.print("----+----1----+----2----+----3----+----4");
		System.out.println("----+----5----+----6----+----7----+----");
		byte[] buf = readString().getBytes();	
		Util.memcpy(buffer, 0, buf, 0, buf.length);
		// The record text is read before the record number.
		System.out.print("Numero di record?\n");
		int numrec = readInt();
		System.out.println(new String(buffer));
		System.out.println("Numero di record=" + numrec);
		if (conferma()) {
			try {
				isfld.rewrec(numrec, buffer, 0);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isAddIndex() {
		KeyDesc key = new KeyDesc();
		System.out.print("key flags? ");
		key.k_flags = (short)readInt();
	
		System.out.print("key npart? ");
		key.k_nparts = (short)readInt();
		// Key parts are read with the same prompts as in isBuild; the part type is read but not
		// echoed below.
		for(int i = 0; i < key.k_nparts; i++) {
			key.k_part[i] = new KeyPart();
			System.out.print("start[" + i + "] ? ");
			key.k_part[i].kp_start = (short)readInt();
			System.out.print("leng [" + i + "] ? ");
			key.k_part[i].kp_leng = (short)readInt();
			System.out.print("type [" + i + "] ? ");
			key.k_part[i].kp_type = (short)readInt();
		}
	
		System.out.println("key flags= " + key.k_flags);
		System.out.println("key npart= " + key.k_nparts);
		for(int i = 0; i < key.k_nparts; i++) {
			System.out.println("start[" + i + "] = " + key.k_part[i].kp_start);
			System.out.println("leng [" + i + "] = " + key.k_part[i].kp_leng);
		}
	
		if (conferma()) {
			try {
				isfld.addindex(key);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isDelIndex() {
		KeyDesc key = new KeyDesc();
		System.out.print("key flags? ");
		key.k_flags = (short)readInt();
	
		System.out.print("key npart? ");
		key.k_nparts = (short)readInt();
		for(int i = 0; i < key.k_nparts; i++) {
			key.k_part[i] = new KeyPart();
			System.out.print("start[" + i + "] ? ");
			key.k_part[i].kp_start = (short)readInt();
			System.out.print("leng [" + i + "] ? ");
			key.k_part[i].kp_leng = (short)readInt();
			System.out.print("type [" + i + "] ? ");
			key.k_part[i].kp_type = (short)readInt();
		}
	
		System.out.println("key flags= " + key.k_flags);
		System.out.println("key npart= " + key.k_nparts);
		for(int i = 0; i < key.k_nparts; i++) {
			System.out.println("start[" + i + "] = " + key.k_part[i].kp_start);
			System.out.println("leng [" + i + "] = " + key.k_part[i].kp_leng);
		}
	
		if (conferma()) {
			try {
				isfld.delindex(key);
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isClose() {
		if (conferma()) {
			try {
				// isfld is not cleared after close, so later operations still call this handle.
				isfld.close();
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	/**
	 * These handlers take no parameters; only the confirmation step guards the call.
	 */
	void isRelease() {
		if (conferma()) {
			try {
				isfld.release();
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isLock() {
		if (conferma()) {
			try {
				isfld.lock();
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isUnlock() {
		if (conferma()) {
			try {
				isfld.unlock();
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
	void isRebuild() {
		if (conferma()) {
			try {
				isfld.rebuild();
			}
			catch(IsamException ex) {
				printEx(ex);
			}
		}
	}
}
