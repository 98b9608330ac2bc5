/*
 * Parses a Java class file held fully in memory to find one source-debug attribute and turns it
 * into a table that maps Java line numbers back to COBOL lines and source files. The constructor
 * walks the class layout strictly in order (header, constant pool, interfaces, fields, methods,
 * class attributes) with a single read cursor. scanConstantPool records which pool index names the
 * attribute and which layout it uses, and skipAttrs stops on that index. A text attribute is
 * parsed by build(), and binary ones by buildNew or buildNew2. All of them fill the shared files,
 * lines and copy tables that getLineInfo and the getters then read.
 */
package com.veltera.rts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.InflaterInputStream;

/**
 * Reads COBOL-to-Java line mappings from a class file. Two layouts are handled: a text SMAP in
 * SourceDebugExtension, or one of the binary velteRa attributes (formats 1 to 3).
 */
public class SMAPReader {
	/**
	 * These names are compared with each CONSTANT_Utf8 pool entry; the first one is the standard
	 * JVM attribute that holds SMAP text.
	 */
	final static String nameSDE = "SourceDebugExtension";
	final static String nameSDE1 = "velteRaSourceDebugExtension";
	final static String nameSDE2 = "isCOBOLSourceDebugExtension2";
    final static String nameSDE3 = "isCOBOLSourceDebugExtension3";
	/**
	 * orig holds the whole class file and origPos is the one cursor that every read and skip
	 * advances, so the parsing calls must follow the class-file order exactly.
	 */
	private byte[] orig;
	private int origPos;
	/**
	 * Pool index of the matching attribute name, or -1 when none was found; skipAttrs compares
	 * each attribute name index against it.
	 */
	private int smapIdx;
	private String smap;
	/**
	 * newFormatLength is set only when newFormat is above 0, and holds the byte length of the
	 * binary attribute; newFormat 0 means a text SMAP is expected.
	 */
	private int newFormatLength;
	private int newFormat;
    private String javaFile;
	private String fileName;
	/**
	 * Source names indexed by file number; an entry may carry a ",n" suffix that the text LineInfo
	 * constructor splits off as its file index.
	 */
	private java.util.Vector<String> files = new java.util.Vector<String>();
	private java.util.Vector<LineInfo> lines = new java.util.Vector<LineInfo>();
	/**
	 * Each entry is a String array: five fields in the binary layout, or the comma-split pieces of
	 * one *C line in the text layout.
	 */
	private java.util.Vector<String[]> copyStmts = new java.util.Vector<String[]>();
    private java.util.Map<String,byte[]> copyResources = new java.util.HashMap<String,byte[]>();
	/**
	 * Prints the raw SMAP of the class file given as first argument.
	 */
	public static void main(String[] args) throws IOException {
		// Only the text SMAP is printed; for the binary layouts smap stays null.
		if(args.length >= 1) {
			SMAPReader reader = new SMAPReader(args[0]);
			System.out.println(reader.smap);
		} else {
			System.err.println("Usage: <command> <input class file> ");
		}
	}

    /**
     * CobolInfo
     */
    public static class CobolInfo {
        /**
         * line field.
         */
        public final int line;

        /**
         * fileName field.
         */
        public final String fileName;

        /**
         * fileNum field.
         */
        public final int fileNum;

        /**
         * fileIndex field.
         */
        public final int fileIndex;

        /**
         * Private, so only getLineInfo creates these results.
         */
        private CobolInfo(final int l, final String f, final int fn, final int i) {
			line = l;
			fileName = f;
            fileNum = fn;
			fileIndex = i;
		}
	}

	/**
	 * Inner rather than static so that the text constructor can read the enclosing reader's files
	 * table; each row says that repeat consecutive COBOL lines starting at cobLine map to Java
	 * lines starting at javaLine.
	 */
	private class LineInfo {
		public final int cobLine;
		public final int repeat;
		public final int javaLine;
		public final int fileNum;
		public final String fileName;
        public final int fileIndex;
        
		/**
		 * Binary rows store copyIdx as both fileNum and fileIndex and leave fileName null, so
		 * getFileName looks the name up in files by fileIndex.
		 */
		public LineInfo(final int cobLine, final int copyIdx, final int repeat, final int javaLine) {
			this.cobLine = cobLine;
			this.repeat = repeat;
			this.javaLine = javaLine;
			fileIndex = copyIdx;
			fileNum = copyIdx;
			fileName = null;
		}

		/**
		 * Parses a line of the form cob[#file][,repeat][:java]; for example "120#2,3:45" gives
		 * cobLine 120, fileNum 2, repeat 3 and javaLine 45. A missing file falls back to lastFile,
		 * a missing repeat to 1, and a missing Java line to 0.
		 */
		public LineInfo(final String smapLine, final int lastFile) {
			char[] ca = smapLine.toCharArray();
			int len = ca.length;
			int i = 0;
			int j = 0;
			// Accumulates decimal digits; if no digit is present the value is 0.
			for (; i < len && ca[i] >= '0' && ca[i] <= '9'; i++) j = j*10+(ca[i]-'0');
			cobLine = j;
			if (i < len && ca[i] == '#') {
				j = 0;
				for (i++; i < len && ca[i] >= '0' && ca[i] <= '9'; i++) j = j*10+(ca[i]-'0');
				fileNum = j;
			} else {
				fileNum = lastFile;
			}
			// The file name is resolved before the repeat is read: "COPYA,2" gives fileName
			// "COPYA" and fileIndex 2. A suffix that is not a number throws NumberFormatException,
			// which ends build().
			String fn = files.elementAt(fileNum);
			int idx = fn.lastIndexOf(',');
			if (idx >= 0) {
				fileIndex = Integer.parseInt(fn.substring(idx+1));
				fn = fn.substring(0, idx);
			} else {
				fileIndex = 0;
			}
			fileName = fn;
			if (i < len && ca[i] == ',') {
				j = 0;
				for (i++; i < len && ca[i] >= '0' && ca[i] <= '9'; i++) j = j*10+(ca[i]-'0');
				repeat = j;
			} else {
				repeat = 1;
			}
			if (i < len && ca[i] == ':') {
				j = 0;
				for (i++; i < len && ca[i] >= '0' && ca[i] <= '9'; i++) j = j*10+(ca[i]-'0');
				javaLine = j;
			} else {
				javaLine = 0;
			}
		}
	}

	public SMAPReader(final String fileName) throws IOException {
		this(new FileInputStream(fileName));
	}

	/**
	 * The stream is read to its end and closed here, so the caller must not reuse it.
	 */
	public SMAPReader(final InputStream inStream) throws IOException {
		// The whole class is read up to the end of the stream before parsing.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = inStream.read(buf, 0, buf.length)) != -1) {
			bos.write(buf, 0, n);
		}
		inStream.close();
		orig = bos.toByteArray();

		// Skips the magic number and the minor and major versions (4 + 2 + 2 bytes).
		skip(8);

		//Constant Pool Count
		int constantPoolCount = read2();
		smapIdx = scanConstantPool(constantPoolCount);
		// Skips the access flags, this_class and super_class; each interface entry then takes 2
		// bytes.
		skip(6);
		int interfaceCount = read2();//interfaceCount
		skip((interfaceCount * 2));

		//fields
		skipMembers();

		//methods
		skipMembers();

		//Attributes
		int attrCount = read2();//attrCount

		// For a text attribute this returns the SMAP. For a binary one it returns null, records
		// the length and leaves origPos at the start of the data, which buildNew and buildNew2
		// depend on.
		smap = skipAttrs(attrCount);

		if (smap != null) {
			build();
		} else {
			// Formats 2 and 3 share buildNew2; intBuild reads the extra copy-resource table only
			// when newFormat is 3.
			switch (newFormat) {
			case 1:
				buildNew(newFormatLength);
				break;
            case 3:
				buildNew2(newFormatLength);
				break;
            case 2:
				buildNew2(newFormatLength);
				break;
			default:
				// Reached when the pool held no velteRa name and no text attribute body was read,
				// for example a class without any source-debug attribute.
				throw new IOException("unknown SMAP format");
			}
		}
	}

	/**
	 * Constant pool indices start at 1. smapIdx ends up as the last matching name, and newFormat
	 * as the last velteRa variant seen.
	 */
	int scanConstantPool(int size) throws IOException {
		// The loop starts at 1 so that i matches the pool numbering.
		int result = -1;
		for (int i = 1; i < size; i++) {
			int tag = read1();
			switch(tag) {
			case 1://CONSTANT_Utf8
				String utf = readUTF8String(read2());
				if (nameSDE1.equals(utf)) {
					newFormat = 1;
					result = i;
				} else if (nameSDE2.equals(utf)) {
					newFormat = 2;
					result = i;
                } else if (nameSDE3.equals(utf)) {
                    newFormat = 3;
                    result = i;
				} else if (nameSDE.equals(utf)) {
					result = i;
				}
				break;
			case 3://CONSTANT_Integer
			case 4://CONSTANT_Float
			case 9://CONSTANT_Fieldref
			case 10://CONSTANT_Methodref
			case 11://CONSTANT_InterfaceMethodref
			case 12://CONSTANT_NameAndType
			case 18://CONSTANT_InvokeDynamic
				skip(4);
				break;
			case 5://CONSTANT_Long
			case 6://CONSTANT_Double
				skip(8);
				// Long and Double entries take two pool slots, so i is bumped again to keep later
				// indices aligned.
				i++;
				break;
			case 7://CONSTANT_Class
			case 8://CONSTANT_String
			case 16://CONSTANT_MethodType
				skip(2);
				break;
			case 15://CONSTANT_MethodHandle
				skip(3);
				break;
			default:
				// An unknown tag has no known length, so the cursor cannot go on and parsing
				// stops.
				throw new IOException("unexpected tag: "+tag);
			}
		}
		return result;
	}

	/**
	 * Each field or method has 6 fixed bytes followed by its attribute list, which skipAttrs
	 * passes over.
	 */
	void skipMembers() throws UnsupportedEncodingException
	{
		int count = read2();//count
		for (int i = 0; i < count; i++)
		{
			skip(6);//access_flags, name_index, descriptor_index
			int attrCount = read2();//attrCount
			skipAttrs(attrCount);
		}
	}

	/**
	 * Each attribute is a 2-byte name index and a 4-byte length, followed by the body.
	 * Non-matching bodies are skipped; on a match the loop stops with the cursor just after the
	 * name index.
	 */
	private String skipAttrs(final int attrCount) throws UnsupportedEncodingException {
		int i = 0;
		String result = null;
		for (; i < attrCount; i++) {
			int attrName = read2();//attrName
			if (attrName != smapIdx) {
				skip(read4());
			} else {
				break;
			}
		}
		if (i < attrCount) {
			int len = read4();
			if (newFormat > 0) {
				newFormatLength = len;
			} else {
				result = readUTF8String(len);
			}
		}
		return result;
	}

	private void skip(final int c) {
		origPos += c;
	}

	/**
	 * The mask keeps the byte in the range 0 to 255.
	 */
	int read1() {
		return orig[origPos++]&0xFF;
	}

	int read2() {
		// Big-endian: the bytes 0x01 and 0x02 give 258. Java evaluates the left operand first, so
		// the high byte is read first.
		return (read1() << 8) + read1();
	}

	int read4() {
		return (read2() << 16) + read2();
	}

	String readUTF8String(final int count) throws UnsupportedEncodingException {
		String result = new String(orig, origPos, count, "UTF-8");
		origPos += count;
		return result;
	}

	/**
	 * The whole format-1 attribute is one zlib stream, decoded through the overridable
	 * build(DataInputStream).
	 */
	private void buildNew(final int count) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(orig, origPos, count);
		DataInputStream dIn = new DataInputStream(new InflaterInputStream(bais));
		build(dIn);
		dIn.close();
	}

	/**
	 * The format 2 and 3 layout starts with a 4-byte length and that many compressed bytes;
	 * whatever follows them stays in dIn for buildExt.
	 */
	private void buildNew2(final int count) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(orig, origPos, count);
		DataInputStream dIn = new DataInputStream(bais);
		int len = dIn.readInt();
		byte[] b = new byte[len];
		dIn.read(b);
		DataInputStream dIn0 = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(b)));
		intBuild(dIn0);
		buildExt(dIn, dIn0);
		dIn0.close();
		dIn.close();
	}

    /**
     * No-op hook; subclasses may read trailing data from dIn after the compressed table.
     */
    protected void buildExt(final DataInputStream dIn, final DataInputStream dIn0) throws IOException {
	}

    protected void build(final DataInputStream dIn) throws IOException {
		intBuild(dIn);
	}

	/**
	 * Reads in a fixed order: the row count and its rows (int COBOL line, short copy index, short
	 * repeat, int Java line), then the copy statements, then the source names. Java evaluates the
	 * constructor arguments left to right, which keeps this order.
	 */
	private void intBuild(final DataInputStream dIn) throws IOException {
		int nLines = dIn.readInt();
		for (int i = 0; i < nLines; i++) {
			lines.addElement(new LineInfo(dIn.readInt(), dIn.readShort(), dIn.readShort(), dIn.readInt()));
		}
		int nCopies = dIn.readInt();
		for (int i = 0; i < nCopies; i++) {
			copyStmts.addElement(new String[] {
					dIn.readUTF(),
					Integer.toString(dIn.readInt()),
					dIn.readUTF(),
					Short.toString(dIn.readShort()),
					Short.toString(dIn.readShort())
			});
		}

		int nSources = dIn.readInt();
		for (int i = 0; i < nSources; i++) {
			files.addElement(dIn.readUTF());
		}
        // Only format 3 appends named byte resources after the source table.
        if (newFormat == 3) {
            int nCopyRes = dIn.readInt();
            for (int i = 0; i < nCopyRes; i++) {
                String resName = dIn.readUTF();
                byte[] res = new byte[dIn.readInt()];
                dIn.readFully(res);
                copyResources.put(resName, res);
            }
            
        }
		// The first source name becomes the reported file name.
		if (files.size() > 0) {
			fileName = files.elementAt(0);
		}
	}
	
	/**
	 * Reads the velteRa stratum section. A NumberFormatException or running out of tokens ends
	 * parsing early and keeps whatever has been collected so far.
	 */
	private void build() {
		// Tokens are non-empty lines, so blank lines vanish. If "*S velteRa" never appears,
		// NoSuchElementException ends parsing with nothing collected.
		StringTokenizer st = new StringTokenizer(smap, "\r\n");
		try {
		    if ("SMAP".equals(st.nextToken())) {
		        javaFile = st.nextToken();
		        st.nextToken();//skip default stratum
		    }
			while (!"*S velteRa".equals(st.nextToken()));
			String s = st.nextToken();
			if ("*F".equals(s)) {
				s = st.nextToken();
				while (!"*L".equals(s)) {
					StringTokenizer st1 = new StringTokenizer(s, " ");
					int i = Integer.parseInt(st1.nextToken());
					// setSize pads with nulls, so file numbers may appear in any order.
					if(i >= files.size()) {
						files.setSize(i + 1);
					}
					String fn = st1.nextToken();
					// The file name becomes the first entry whose numeric suffix is ",0".
					if (fileName == null) {
						int idx = fn.lastIndexOf(',');
						if (idx >= 0) {
							try {
								int val = Integer.parseInt(fn.substring(idx+1));
								if (val == 0) {
									fileName = fn.substring(0, idx);
								}
							} catch (NumberFormatException nfe) {
							 //do nothing
							}
						}
					}
					files.setElementAt(fn, i);
					s = st.nextToken();
				}
			}
			if ("*L".equals(s)) {
				LineInfo lf;
				int i = 0;
				// Each row's file number carries over to following rows that lack "#". The loop
				// stops at the next section marker and leaves it in s, so the *C check can see it.
				while(st.hasMoreTokens() && (s = st.nextToken()).charAt(0) != '*') {
					lines.add(lf = new LineInfo(s, i));
					i = lf.fileNum;
				}
			}
			if ("*C".equals(s)) {
				while(st.hasMoreTokens() && (s = st.nextToken()).charAt(0) != '*') {
					copyStmts.add(s.split("\\,"));
				}
			}
		} catch (NumberFormatException ex) {
			//do nothing
		} catch (NoSuchElementException ex) {
			//do nothing
		}
	}

	/**
	 * True only when at least one line row was read.
	 */
	public boolean isOk() {
		return !lines.isEmpty();
	}

	public CobolInfo getLineInfo(final int javaLine) {
		return getLineInfo(javaLine, false);
	}

	private String getFileName(final LineInfo li) {
		return li.fileName != null ? li.fileName : files.elementAt(li.fileIndex);
	}

	public CobolInfo getLineInfo(final int javaLine, final boolean ifExists) {
		CobolInfo result = null;
		LineInfo lastLi = null;
		LineInfo li;
		int i = 0;
		for (int size = lines.size(); i < size; i++) {
			li = lines.elementAt(i);
			if (javaLine >= li.javaLine && javaLine < li.javaLine+li.repeat) {
				result = new CobolInfo(li.cobLine+javaLine-li.javaLine, getFileName(li), li.fileNum, li.fileIndex);
				break;
			} else if (javaLine >= li.javaLine) {
				lastLi = li;
			} else if (ifExists) {
				break;
			} else {
				if (lastLi != null) {
					result = new CobolInfo(lastLi.cobLine+(lastLi.repeat-1), getFileName(lastLi), lastLi.fileNum, lastLi.fileIndex);
				}
				break;
			}
		}
		if (result == null && !ifExists) {
			if (lastLi != null) {
				result = new CobolInfo(lastLi.cobLine+lastLi.repeat-1, getFileName(lastLi), lastLi.fileNum, lastLi.fileIndex);
			} else {
				// No row starts at or before javaLine, so the Java line and Java file are returned
				// unchanged.
				result = new CobolInfo(javaLine, javaFile, 0, 0);
			}
		}
		return result;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * These getters return the live internal collections, not copies.
	 */
	public java.util.Vector<String[]> getCopyStatements() {
		return copyStmts;
	}

	public java.util.Vector<String> getFileNames() {
		return files;
	}

    public java.util.Map<String,byte[]> getCopyResources() {
        return copyResources;
    }
}
