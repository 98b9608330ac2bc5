/*
 * Implements sequential device files (print jobs, child-process pipes, the standard streams and
 * plain disk files) on top of interchangeable output and input objects. peerOpen picks the route
 * from getFileType: type 1 goes to pipedOpen, types 2 to 4 bind to System.in, System.out or
 * System.err, and any other type opens a disk file through a DynamicOutput or DynamicInput
 * instance. Each write goes through writeAdvancing, which keeps linageCounter in step with the
 * linage, footing, top and bottom values and the printer channel table, then has the Output emit
 * newlines, form feeds and the record. peerClose closes both sides, then waits for any child
 * process and checks its exit code.
 */
package com.veltera.io;

import com.veltera.gui.ScreenUtility;
import com.veltera.rts.Config;
import com.veltera.rts.DynamicInput;
import com.veltera.rts.DynamicOutput;
import com.veltera.rts.Factory;
import com.veltera.rts.File;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IPicN;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.RuntimeErrorsNumbers;
import com.veltera.rts.print.LocalSpoolPrinter;
import com.veltera.rts.print.SpoolPrinterInterface;
import com.veltera.types.CobolVar;
import com.veltera.types.NumericVar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * devices files
 */
public abstract class DeviceFile extends BaseFile implements CobolFile,
		RuntimeErrorsNumbers {
	public final String rcsid = "$Id: DeviceFile.java 23880 2017-05-31 12:00:06Z builder $";

	protected DynamicOutput outFile;

	protected DynamicInput inpFile;

	protected Process proc;

	/**
	 * Set by pipedOpen when a print job is opened, and cleared by peerOpen at the start of every
	 * open.
	 */
	private boolean spoolPrinter;

	/**
	 * True for every print job except spooler-direct; writeAdvancing then sets opts bit 1 so no
	 * carriage return follows each record.
	 */
	private boolean graphicPrinter;

	private boolean binary;

	/**
	 * Current line on the page, counting from 1; reset to 1 after every open and every page break.
	 */
	private int linageCounter;

	/**
	 * Body lines per page; checkOverflow and newPage use it alone, while getTotLinage adds top and
	 * bottom to it.
	 */
	private ICobolVar linage;

	/**
	 * Line at or past which advance and writeAdvancing report the footing area by returning true.
	 */
	private ICobolVar footing;

	private ICobolVar top;

	private ICobolVar bottom;
	
	/**
	 * Either a Class or a class name String used to build the output or input object; when null,
	 * FileTypeManager supplies the class.
	 */
	private Object clazz;
	

    /** 
     * Break the given command line into its arguments.
     * Support arguments enclosed between single quote or double quotes.
     * 
     * @param cmdStr the command line
     * @return an array with the command line arguments
     */
    public static String[] breakCmdLine(String cmdStr) {
        // Walks the string once, collecting characters into sb and emitting an argument at each
        // unquoted blank, tab or NUL. For lp -d 'my printer' the result is lp, -d and my printer.
        // A closing quote emits even an empty buffer, so '' gives an empty argument, and text
        // right before an opening quote joins it: a"b c" gives ab c.
        ArrayList<String> args = new ArrayList<String>();
         
        StringBuilder sb = new StringBuilder();
        // 0 means outside quotes; otherwise it holds the quote character that opened the current
        // quoted run.
        char quote = 0;
        for(int i=0;i<cmdStr.length();i++) {
            char c;
            switch(c=cmdStr.charAt(i)) {
            case '\"':
            case '\'':
                if (quote == 0) {
                    quote = c;
                } else if (quote == c) {
                    args.add(sb.toString());
                    sb.delete(0,sb.length());
                    quote = 0;
                } else {
                    sb.append(c);
                }
                break;
            case ' ':
            case '\t':
            case 0:
                if (quote==0) {
                    if (sb.length()>0) {
                        args.add(sb.toString());
                        sb.delete(0,sb.length());
                    }
                } else {
                    sb.append(c);
                }
                break;
            default:
                sb.append(c);
            }
        }
        
        // An unterminated quote still yields its collected text as the last argument.
        if (sb.length()>0) {
            args.add(sb.toString());
        }
        
        return args.toArray(new String[args.size()]);        
    } 
    
	/**
	 * Wraps one of three sinks: a spool print job (REMOTE), a character Writer (WRITER) or a byte
	 * OutputStream (STREAM). The type field chooses which one every call uses. While CLOSED, close
	 * returns 1, but flush and every write throw runtime error 3.
	 */
	public static class Output implements DynamicOutput {

		/**
		 * Set when the job is printed on a background thread; no page eject is then written at
		 * close.
		 */
		public boolean printInBackground;

		private static final int CLOSED=0, REMOTE=1, WRITER=2, STREAM=3;
		
		private int type;
		
		protected int maxRecSize, minRecSize;

		protected boolean binary;

		protected boolean lineSequential;
		
		protected SpoolPrinterInterface remWriter;

		protected Writer outWriter;

		protected OutputStream outStream;

		/**
		 * Last error code; methods report failure by returning 0 (open can also return -1) and
		 * leave the code here instead of throwing.
		 */
		protected int cobErrno;

		public Output() {
			cobErrno = 0;
			type=CLOSED;
		}

		public Output(SpoolPrinterInterface rw, DataStream ds, boolean bin) {
			this.cobErrno = 0;
			binary = bin;
			remWriter = rw;
			type=REMOTE;
			// When this property is true, the printer setup runs at once; if it returns false,
			// error 142 is raised on ds as an open failure.
			if (Config.getProperty(".printer.dialog.always", false)) {
				try {
					if (!remWriter.setup()) {
						CobolIOException.get(142, "", ds, OP_OPEN);
					}
				} catch (IOException ex) {
					CobolIOException.get(JavaToVelteraError.map(ex), "", ds,
							OP_OPEN);
				}
			}
		}

		public Output(OutputStream os, boolean bin) {
			this.cobErrno = 0;
			binary = bin;
			if (bin) {
				outStream = os;
				type=STREAM;
			} else {
				// Text mode wraps the stream in an OutputStreamWriter that uses the platform
				// default charset.
				outWriter = new OutputStreamWriter(os);
				type=WRITER;
			}
		}

		public Output(OutputStream os) {
			this.cobErrno = 0;
			binary = true;
			outStream = os;
			type=STREAM;
		}

		public int getCobErrno() {
			return cobErrno;
		}

		/**
		 * With assignExt, the path is expanded as Input.open does it (expandFileName), so both sides
		 * of an ASSIGN EXTERNAL name reach the same file. With opt, a missing file is created and the call returns -1
		 * with cobErrno 202. Extend needs an existing file, else it fails with 130. Otherwise any
		 * existing file is deleted and recreated empty.
		 */
		public int open(String path, int lckt, int maxRec, int minRec,
				boolean bin, boolean append, boolean ls, boolean opt,
				boolean assignExt) {
			// 1 means success, -1 success with a warning (an optional file that had to be
			// created), 0 failure with cobErrno set.
			int result = 1;
			if (assignExt) {
				path = expandFileName(path);
			}

			java.io.File f = new java.io.File(path);
			lineSequential=ls;
			maxRecSize = maxRec;
			minRecSize = minRec;
			// With opt an existing file is not deleted here, but the stream opened below still
			// truncates it unless append is also set.
			if(opt) {
			    if (!f.exists()) {
			        cobErrno=202;
			        result=-1;
			        try {
			            f.createNewFile();
			        } catch (IOException ex) {
			            cobErrno = JavaToVelteraError.map(ex);
			            return 0;
			        }			        
			    }
			} else if (append) {
				if (!f.exists()) {
					cobErrno = 130;
					result = 0;
					return result;
				}
			} else {
				try {
					if (f.exists()) {
						f.delete();
					}
					f.createNewFile();
				} catch (IOException ex) {
					cobErrno = JavaToVelteraError.map(ex);
					return 0;
				}
			}
			try {
				binary = bin;
				if (bin) {
					// append decides whether the stream writes after the existing content or
					// starts from an empty file; FileWriter uses the platform default charset.
					outStream = new FileOutputStream(f.getPath(), append);
					type=STREAM;
				} else {
					outWriter = new FileWriter(f.getPath(), append);
					type=WRITER;
				}
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
				result = 0;
			}
			return result;
		}

		public int close() {
			try {
				switch (type) {
				case CLOSED:
					break;
				case REMOTE:
					IOException ex;
					// printAndClose hands back its exception instead of throwing it; rethrowing
					// sends it through the same mapping to cobErrno as the other sinks.
					if ((ex=remWriter.printAndClose())!=null) {
						throw ex;
					}
					break;
				case WRITER:
					outWriter.close();
					break;
				case STREAM:
					outStream.close();
					break;
				default:
					throw new VelteraRuntimeException(3,
							"DeviceFile.close type="+type);
				}
				return 1;
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
				return 0;
			}
		}
		
		public int flush() {
			try {
				switch (type) {
				case REMOTE:
					remWriter.flush();
					break;
				case WRITER:
					outWriter.flush();
					break;
				case STREAM:
					outStream.flush();
					break;
				default:
					throw new VelteraRuntimeException(3,
							"DeviceFile.flush type="+type);
				}
				return 1;
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
				return 0;
			}
		}

		public void setMinRecSize(int msr) {
			minRecSize = msr;
		}

		/**
		 * Returns how many of the first maxLen chars to write once trailing spaces are dropped,
		 * but never fewer than minRecSize and never more than maxLen. With maxLen 10, "AB" plus
		 * eight spaces and minRecSize 5, the scan stops at index 1, i becomes 2 and is raised to
		 * 5.
		 */
		private int tailTrim(char buf[], int maxLen) {
			int i=maxLen - 1;
			while (i >= 0 && buf[i] == ' ') {
				i--;
			}
			if (++i < minRecSize) {
				i = minRecSize;
				if (i > maxLen) {
					i = maxLen;
				}
			}
			return i;
		}

		private int tailTrim(byte buf[], int maxLen) {
			int i=maxLen - 1;
			while (i >= 0 && buf[i] == ' ') {
				i--;
			}
			if (++i < minRecSize) {
				i = minRecSize;
				if (i > maxLen) {
					i = maxLen;
				}
			}
			return i;
		}
		
		/**
		 * Decodes the bytes with CobolVar.encoding, counts trailing space characters in the text
		 * and subtracts that count from maxLen. When the encoding is unsupported, no trimming
		 * takes place and the minRecSize floor still applies.
		 */
		private int tailTrimBytes(byte buf[], int maxLen) {
			int i=maxLen;
			try {
	            String s=new String(buf,0,maxLen,CobolVar.encoding);
	            int trailingSpacesCount=0;
	            i=s.length()-1;
	            while (i >= 0 && s.charAt(i) == ' ') {
	                i--;
	                trailingSpacesCount++;
	            }
	            i=maxLen-trailingSpacesCount;
			} catch (UnsupportedEncodingException e) {
			}
			if (i < minRecSize) {
				i = minRecSize;
			}
			return i;
		}
		
		/**
		 * kind sets the order of steps: 1 advances and then writes, 2 writes and then advances, 3
		 * form-feeds and then writes, 4 writes and then form-feeds, 7 only advances, 8 only
		 * form-feeds, and any other value only writes. With kind 2, two lines and cr, the output
		 * is the record, '\r', '\n', '\n'. Every step stops at the first result other than 1.
		 */
		public int writeAdvancing(int kind, int lines, ICobolVar cv, int len, int opts) {
            int result;
            // bit 2 keeps trailing spaces, bit 1 suppresses the carriage return
            boolean strip = ((opts & 2)==0);
            boolean cr = (opts & 1)==0;
            // Any variable that is not an IPicN goes out as bytes rather than chars.
            boolean bytes=!(cv instanceof IPicN);
            
			switch (kind) {
            case 1:
                if ((result = advance(lines,cr,bytes)) == 1) {
                    result = write(cv,len,strip,bytes);
                    if (result==1 && cr) {
                        result=write('\r',bytes);
                    }
                }
                break;
            case 3:
                if ((result = page(bytes)) == 1) {
                    result = write(cv,len,strip,bytes);
                    if (result==1 && cr) {
                        result=write('\r',bytes);
                    }
                }
                break;

            case 2:
				if ((result = write(cv,len,strip,bytes)) == 1) {
					if (result==1 && cr) {
                        result=write('\r',bytes);
                    }
					if (result == 1) {
						result = advance(lines,cr,bytes);
					}
				}
                break;
			case 4:
                if ((result = write(cv,len,strip,bytes)) == 1) {
					if (result==1 && cr) {
                        result=write('\r',bytes);
                    }
                    if (result == 1) {
						result = page(bytes);
					}
                }
                break;
            case 7:
                result = advance(lines,cr,bytes);
                break;
            case 8:
                result = page(bytes);
                break;
			default:
                result = write(cv,len,strip,bytes);
				if (result==1 && cr) {
					result=write('\r',bytes);
				}
			}
			return result;
		}
		
		/**
		 * Writes nLines newlines and stops at the first failed write; when nLines is zero or
		 * negative, nothing is written and the result is 1.
		 */
		private int advance(int nLines, boolean cr, boolean bytes) {
		    int result=1,i;
            if (cr) {
                for (i=0; i<nLines && result==1; i++) {
                    result=write('\n',bytes);
                }
            } else {
                for (i=0; i<nLines && result==1; i++) {
                    result=write('\n',bytes);
                }
            }
            return result;
        }
        
        private int page(boolean bytes) {
            return write('\f',bytes);
        }
        
        

		/**
		 * write one cobolVar to stream
		 * 
		 * @param cv
		 *            the cobolVar to write
		 * @param len
		 *            string length
		 * @param strip
		 *            removes tails spaces
		 * 
		 * @return 1 if ok, 0 if io error
		 */
		public int write(ICobolVar cv, int len, boolean strip) {
			return write(cv,len,strip,!(cv instanceof IPicN));
		}

		/**
		 * len is clipped to the buffer length before trimming. A print job receives raw bytes when
		 * binary, encoded bytes when bytes is set, and chars otherwise. A Writer always receives
		 * basicToString chars, and a stream always receives getBytes.
		 */
		protected int write(ICobolVar cv, int len, boolean strip, boolean bytes) {
			try {
				switch (type) {
				case REMOTE:
					if (binary) {
						byte[] buff = cv.getBytes();
						len = (len < buff.length) ? len : buff.length;
						if (strip) {
							remWriter.write(buff, 0, tailTrim(buff, len));
						} else {
							remWriter.write(buff, 0, len);
						}
					} else if (bytes) {
					    	// The print job receives a copy of the variable's bytes, not the array
					    	// returned by getBytes.
					    	byte[] memory = cv.getBytes();		 
			                byte[] buff=new byte[memory.length];
							System.arraycopy(memory,0,buff,0,memory.length);
							len = (len < buff.length) ? len : buff.length;
							if (strip) {
								remWriter.writeBytes(buff, 0,
										tailTrimBytes(buff, len));
							} else {
								remWriter.writeBytes(buff, 0, len);
							}								
					} else {
						char[] buff = cv.basicToString().toCharArray();
						len = (len < buff.length) ? len : buff.length;
						if (strip) {
							remWriter.write(buff, 0, tailTrim(buff, len));
						} else {
							remWriter.write(buff, 0, len);
						}
					}
					break;
				case WRITER:
					char[] buff = cv.basicToString().toCharArray();
					len = (len < buff.length) ? len : buff.length;
					if (strip) {
						outWriter.write(buff,0, tailTrim(buff, len));
					} else {
						outWriter.write(buff, 0, len);
					}
					break;
				case STREAM:
					byte[] buff2 = cv.getBytes();
					len = (len < buff2.length) ? len : buff2.length;
					if (strip) {
						outStream.write(buff2, 0, tailTrim(buff2, len));
					} else {
						outStream.write(buff2, 0, len);
					}
					break;
				default:
					throw new VelteraRuntimeException(3,
							"DeviceFile.write1 type="+type);
				}
				return 1;
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
				return 0;
			}

		}

		/**
		 * write only one char to stream
		 * 
		 * @param c
		 *            the char
		 * 
		 * @return 1 if ok, 0 in case of IO error
		 */
		public int write(int c) {
			// Passes bytes as false, so a non-binary print job receives the value as a char.
			return write(c,false);
		}
			

		protected int write(int c, boolean bytes) {
			try {
				switch (type) {
				case REMOTE:
					if (binary) {
						remWriter.write((byte) c);
					} else if (bytes) {
						remWriter.writeBytes(new byte[]{(byte) c});
					} else {
						remWriter.write(c);
					}
					break;
				case WRITER:
					outWriter.write(c);
					break;
				case STREAM:
					// Only the low 8 bits of c reach a byte stream.
					outStream.write((byte) c);
					break;
				default:
					throw new VelteraRuntimeException(3,
							"DeviceFile.write3 type="+type);
				}
				return 1;
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
				return 0;
			}
		}

		/**
		 * True when the output goes to a printer directly (a "spooler-direct" job).
		 */
		public boolean isDirect() {
			return type == REMOTE && remWriter.isDirect();
		}

		/**
		 * Writes one raw byte.
		 */
		public void writeByte(byte b) {
			writeOne(b, true, "writeByte");
		}

		/**
		 * Writes one byte as the char of the same value.
		 */
		public void writeCharX(byte b) {
			writeOne(b, false, "writeCharX");
		}

		/**
		 * Writes one byte; only a print job tells a raw byte from a char. caller names the
		 * method in the error of a closed output.
		 */
		private void writeOne(byte b, boolean raw, String caller) {
			// Errors go into cobErrno, because this method returns nothing.
			try {
				switch (type) {
				case REMOTE:
					if (raw) {
						remWriter.write(b);
					} else {
						// Masking with 0xff stops sign extension, so byte -1 goes out as char 255.
						remWriter.write(b & 0xff);
					}
					break;
				case WRITER:
					outWriter.write(b & 0xff);
					break;
				case STREAM:
					outStream.write(b);
					break;
				default:
					throw new VelteraRuntimeException(3,
							"DeviceFile."+caller+" type="+type);
				}
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
			}
		}

		public boolean exists(java.io.File f) {
			return f.exists();
		}

		public boolean create(java.io.File f) throws IOException {
			return f.createNewFile();
		}

		/**
		 * A failed delete leaves error 203 in cobErrno and returns 0.
		 */
		public int remove(java.io.File f) {
			if (!f.delete()) {
				cobErrno = 203;
				return 0;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Exactly one of inpReader and inpStream is set, chosen by the binary flag; each read method
	 * uses its own field, so it only works in the matching mode.
	 */
	public static class Input implements DynamicInput {
		BufferedReader inpReader;

		BufferedInputStream inpStream;

		int cobErrno;

		public Input() {
		}

		public Input(InputStream r, boolean bin) {
			if (bin) {
				inpStream = new BufferedInputStream(r);
			} else {
				inpReader = new BufferedReader(new InputStreamReader(r));
			}
		}

		public int getCobErrno() {
			return cobErrno;
		}

		public int open(String path, int lck, int maxRec, int minRec,
				boolean binary, boolean ls, boolean optional, boolean assignExt) {
			// Applies the same name expansion as Output.open, so both sides of an external
			// assignment reach the same path.
			if (assignExt) {
				path = expandFileName(path);
			}		
			java.io.File f = new java.io.File(path);
			try {
				if (binary) {
					inpStream = new BufferedInputStream(new FileInputStream(f));
				} else {
					inpReader = new BufferedReader(new FileReader(f));
				}
				return 1;
			} catch (FileNotFoundException ex) {
				// When the file exists but cannot be opened, the code is 131; when it is missing,
				// 130. This method never returns -1.
				if (f.exists()) {
					cobErrno = 131;
				} else {
					cobErrno = 130;
				}
				return 0;
			}
		}

		public String readLine() throws IOException {
			return inpReader.readLine();
		}

		public int read(char[] inc, int offset, int len) throws IOException {
			return inpReader.read(inc, offset, len);
		}

		public int read(byte[] in, int offset, int len) throws IOException {
			return inpStream.read(in, offset, len);
		}

		/**
		 * Closes whichever side was opened; an error from either is mapped into cobErrno and 0 is
		 * returned.
		 */
		public int close() {
			try {
				if (inpReader != null) {
					inpReader.close();
				}
				if (inpStream != null) {
					inpStream.close();
				}
				return 1;
			} catch (IOException ex) {
				cobErrno = JavaToVelteraError.map(ex);
				return 0;
			}
		}

		public boolean exists(java.io.File f) {
			return f.exists();
		}

	}

	public DeviceFile(String nam, int maxLen, ICobolVar memBuf, int minLen,
			boolean opt, boolean binary,Class clazz) {
		this(nam, maxLen, memBuf, minLen, opt, binary);
		this.clazz=clazz;
	}

	public DeviceFile(String nam, int maxLen, ICobolVar memBuf, int minLen,
			boolean opt, boolean binary,String clazz) {
		this(nam, maxLen, memBuf, minLen, opt, binary);
		this.clazz=clazz;
	}

	public DeviceFile(String nam, int maxLen, ICobolVar memBuf, int minLen,
			boolean opt, boolean binary) {
		super(nam, maxLen, memBuf, minLen, opt, 1);
		this.binary = binary;
	}

	private DynamicOutput getOutInstance() {
		DynamicOutput dyn;
		try {
			if (clazz != null) {
				if (clazz instanceof Class) {
					// Each call builds a new instance by reflection; any failure, such as a bad
					// class name or a failed cast, becomes runtime error 5 with the exception
					// text.
					dyn = (DynamicOutput) ((Class) clazz).newInstance();
				} else {
					dyn = (DynamicOutput) Class.forName(
							(String) clazz).newInstance();
				}
			} else {
				dyn = (DynamicOutput) FileTypeManager.getOutput()
						.newInstance();
			}
		} catch (Exception ex) {
			throw new VelteraRuntimeException(5,
					" ("+ex+")");
		}
		return dyn;
	}

	private DynamicInput getInInstance() {
		DynamicInput dyn;
		try {
			if (clazz != null) {
				if (clazz instanceof Class) {
					dyn = (DynamicInput) ((Class) clazz).newInstance();
				} else {
					dyn = (DynamicInput) Class.forName(
							(String) clazz).newInstance();
				}
			} else {
				dyn = (DynamicInput) FileTypeManager.getInput()
						.newInstance();
			}
		} catch (Exception ex) {
			throw new VelteraRuntimeException(5,
					" ("+ex+")");
		}
		return dyn;
	}    

	protected boolean isSpoolPrinter() {
		return spoolPrinter;
	}

	protected boolean isGraphicPrinter() {
		return graphicPrinter;
	}

	protected void pipedOpen(String name, int openType, int lockType) {
		// The first two characters of name are dropped and the rest is trimmed to give effName,
		// which is matched against the print keywords or else run as a command.
		String effName=name.substring(2, name.length()).trim();
		boolean preview = false, direct = false, pdf = false;
		boolean bin=isBinary();
		String fileName = null;
		
		// The flag assignments sit inside a short-circuit chain, so only the keyword that matches
		// can set its flag; a plain spooler or PRINTER? leaves preview, pdf and direct all false.
		if (name.equalsIgnoreCase("PRINTER?") 
            || effName.equalsIgnoreCase("spooler")			
				|| (preview = effName.equalsIgnoreCase("preview"))
				|| (pdf = effName.toLowerCase().startsWith("pdf"))
				|| (direct = effName.equalsIgnoreCase("spooler-direct"))) {
			switch (openType) {
            // A print job can only be written to, so input and I-O opens fail with 142.
            case OPEN_INPUT:
            case OPEN_IO:
                CobolIOException.get(142, "", this, OP_OPEN);                
                break;
			case OPEN_OUTPUT:
			case OPEN_EXTEND:
				try {
                	if (pdf) {
                		if (effName.length()>3) {
                			// For pdf out.pdf, fileName is out.pdf; a bare pdf passes null.
                			fileName = effName.substring(3).trim();
                		} else {
                			fileName = null;
                		}
                	} else {
                		fileName = name;
                	}
					outFile = new Output(LocalSpoolPrinter.get(preview,
							direct, pdf, fileName, bin), this,
							bin);
				} catch (IOException re) {
					ScreenUtility.handleIOException(re);
					// the file stays closed, with the status of the failed open
					CobolIOException.get(JavaToVelteraError.map(re), "", this, OP_OPEN);
				}
				spoolPrinter = true;
				graphicPrinter = !direct;
				break;
			default:
				throw new VelteraRuntimeException(3, new IllegalArgumentException("OPEN")
						.toString());
			}
			setOpenMode(openType);
		} else {
			try {
				// The command runs directly without a shell, for example sort -r becomes the
				// arguments sort and -r; OPEN_IO connects both the child's stdin and its stdout.
				String[] args = breakCmdLine(effName);
				proc = Runtime.getRuntime().exec(args);
				switch (openType) {
				case OPEN_IO:
					outFile = new Output(proc.getOutputStream(), bin);
					inpFile = new Input(proc.getInputStream(), bin);
                    // Keep going to the INPUT case...
				case OPEN_INPUT:
					inpFile = new Input(proc.getInputStream(), bin);
					break;
				case OPEN_EXTEND:
				case OPEN_OUTPUT:
					// For a pipe, extend behaves like output: both write to the child's stdin.
					outFile = new Output(proc.getOutputStream(), bin);
					break;
				default:
					throw new VelteraRuntimeException(3,
							new IllegalArgumentException("OPEN").toString());
				}
				setOpenMode(openType);
				
			} catch (IOException ex) {
				CobolIOException.get(ex, this, OP_OPEN);
			}
		}
	}

	/**
	 * Dispatches on the file type: 1 goes to pipedOpen, 2 to 4 go to stdOpen, and any other type
	 * goes to fileOpen.
	 */
	public void peerOpen(String path, int openType, int lockType) {
		spoolPrinter = false;
		switch (getFileType()) {
		case 1:
			pipedOpen(path, openType, lockType);
			break;
		case 2:
		case 3:
		case 4:
			stdOpen(openType);
			break;
		default:
			fileOpen(path, openType, lockType);
		}
		linageCounter = 1;
	}

	/**
	 * Type 2 allows only input on System.in; types 3 and 4 allow only output or extend, on
	 * System.out and System.err. Every other combination, I-O included, is rejected with 142.
	 */
	protected void stdOpen(int openType) {
		switch (openType) {
		case OPEN_INPUT:            
			switch (getFileType()) {
			case 2:
				inpFile = new Input(System.in, isBinary());
				break;
			default:
				CobolIOException.get(142, "", this, OP_OPEN);
			}
			break;
		case OPEN_EXTEND:
		case OPEN_OUTPUT:
			switch (getFileType()) {
			case 3:
				outFile = new Output(System.out, isBinary());
				break;
			case 4:
				outFile = new Output(System.err, isBinary());
				break;
			default:
				CobolIOException.get(142, "", this, OP_OPEN);
			}
			break;
		case OPEN_IO:
			CobolIOException.get(142, "", this, OP_OPEN);
			break;
		}
		setOpenMode(openType);
	}

	protected void fileOpen(String f, int openType, int lockType) {
		// A failed open of an optional input file raises no error; a missing one gives 05. The
		// reader is kept when rc is -1 and dropped only when rc is 0.
		switch (openType) {
		case OPEN_INPUT:
			inpFile = getInInstance();
			int rc=inpFile.open(f, lockType, getMaxRecordLen(), 0,
					isBinary(), this instanceof LineSeqFile, isOptional(openType), assignExt);
			if (rc!=1) {
				try {
					if (!isOptional(openType)) {
						CobolIOException.get(inpFile.getCobErrno(), "", this,OP_OPEN);
					} else if (inpFile.getCobErrno() == 130) {
						// a missing OPTIONAL input file opens with status 05
						CobolIOException.get(203, "", this, OP_OPEN);
					}
				} finally {
					if (rc==0) {
						inpFile=null;
					}
				}
			}
			break;
		case OPEN_OUTPUT:
			outFile = getOutInstance();
			// Output passes append and opt as false, so any existing file is recreated empty.
			rc=outFile.open(f, lockType, getMaxRecordLen(), 0,
							isBinary(), false,
							this instanceof LineSeqFile, false, assignExt);
			if (rc!=1) {
				try {
					CobolIOException.get(outFile.getCobErrno(), "", this,OP_OPEN);
				} finally {
					if (rc==0) {
						outFile=null;
					}
				}
			}
			break;
		case OPEN_IO:
			CobolIOException.get(142, "", this, OP_OPEN);
			break;
		case OPEN_EXTEND:
			outFile = getOutInstance();
			// Extend passes isOptional, so a missing optional file is created; rc is then -1, the
			// error reported is the Output's 202, and outFile is kept because rc is not 0.
			rc=outFile.open(f, lockType, getMaxRecordLen(), 0,
							isBinary(), true,
							this instanceof LineSeqFile, isOptional(openType), assignExt);
			if (rc!=1) {
				try {
					CobolIOException.get(outFile.getCobErrno(), "", this,OP_OPEN);
				} finally {
					if (rc==0) {
						outFile=null;
					}
				}
			}
			break;
		default:
			throw new VelteraRuntimeException(3,
					new IllegalArgumentException("OPEN").toString());
		}
		setOpenMode(openType);
	}

	/**
	 * closes the file.
	 */
	protected void peerClose(int opts) {
		switch (getFileType()) {
		case 2:
			// Standard input is only dropped, not closed, so System.in stays usable.
			inpFile = null;
			break;
		case 3:
		case 4:
			// Standard output and error are only flushed, never closed, so the process streams
			// stay open for later use.
			if (outFile != null
					&& outFile.flush()!=1) {
					CobolIOException.get(outFile.getCobErrno(), "", this, OP_CLOSE);
			}
			outFile = null;
			break;
		default:
			// The input and output sides are closed before waiting on any process, so the child sees
			// end of input (a pipe opened I-O has both).
			if (inpFile != null) {
				try {
					if (inpFile.close() != 1) {
						CobolIOException.get(inpFile.getCobErrno(), "", this,
								OP_CLOSE);
					}
				} finally {
					inpFile = null;
					setOpenMode(0);
				}
			}
			if (outFile != null) {
				try {
					if (outFile.close() != 1) {
						CobolIOException.get(outFile.getCobErrno(), "", this,
								OP_CLOSE);
					}
				} finally {
					outFile = null;
					setOpenMode(0);
				}
			} 
			if (proc != null) {
				// A daemon thread copies the child's stderr to this process's stderr line by line
				// while waitFor blocks below. Being a daemon, it does not keep the JVM alive.
				Thread err=new Thread() {
				    public void run() {
				        Process myProc=proc;
				        if (myProc!=null) {
					        try {
                                BufferedReader in = new BufferedReader(new InputStreamReader(myProc.getErrorStream()));
                                String s;
					        	while ((s=in.readLine())!=null) {
					        		System.err.println(s);
					        	}
					        } catch (IOException ex) {
					        }
				        }
				    }
				};
				err.setDaemon(true);
				err.start();
				try {
					int rc=proc.waitFor();
					// A nonzero exit status raises 205 with the status number as detail text.
					if (rc!=0) {
						CobolIOException.get(205, ""+rc, this, OP_CLOSE);
					}
				} catch (InterruptedException ex) {
					CobolIOException.get(ex, this, OP_CLOSE);
				}
				proc = null;
			}
		}

		setOpenMode(0);
	}

	/**
	 * Acts only when open mode bit 2 is set. Returns true when a page boundary or the footing is
	 * reached. With a total linage of 66, the counter at 65 and three lines, the second newline
	 * takes the counter to 67, so it wraps to 1 and the result is true; the third newline leaves
	 * it at 2.
	 */
	public boolean advance(int nLines, int opts) {
		boolean result = false;
		int totLinage = getTotLinage();

		if ((getOpenMode() & 2) != 0) {
			for (int i = 0; i < nLines; i++) {
				if (outFile.write('\n') == 0) {
					CobolIOException.get(outFile.getCobErrno(), "", this,OP_WRITE);
				}

				linageCounter++;

				if (totLinage > 0 && linageCounter > totLinage) {
					result = true;
					linageCounter = 1;
				} else if (footing != null
						&& linageCounter >= footing.toint()) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * With a total linage of 66 and the counter at 40, advance writes 27 newlines, which also
	 * wraps the counter. Without a linage, a single form feed is written. The result is always
	 * false.
	 */
	public boolean page(int opts) {
		if ((getOpenMode() & 2) != 0) {
			int totLinage = getTotLinage();
			if (totLinage > 0) {
				advance(totLinage - linageCounter+1,opts);
			} else {
				if (outFile.write('\f') == 0) {
					CobolIOException.get(outFile.getCobErrno(), "", this,OP_WRITE);
				}
			}
			linageCounter = 1;
		}

		return false;
	}

	private int[] chnls;

	/**
	 * Parses the .printer.channels property once into 12 channel lines. Empty fields, values that
	 * do not parse and values below 1 all become 1, as do channels past the end of the list. For
	 * 1::10:20 the table starts 1, 1, 10, 20, 1. chnl must lie between 1 and 12.
	 */
	private int getChnlLine(int chnl) {
		if (chnls == null) {
			chnls = new int[12];
			String channels = Config.getProperty(".printer.channels", "");
			StringTokenizer tk = new StringTokenizer(channels, ":", true);
			int i = 0;
			while (tk.hasMoreTokens() && i < chnls.length) {
				String fld = tk.nextToken();
				if (":".equals(fld)) {
					chnls[i] = 1;
				} else {
					try {
						chnls[i] = Integer.parseInt(fld);
						if (chnls[i] < 1) {
							chnls[i] = 1;
						}						
					} catch (NumberFormatException ex) {
						chnls[i] = 1;
					}
					if (tk.hasMoreTokens()) {
						// Skips the colon that follows a number, so the next token starts the next
						// field.
						tk.nextToken();
					}
				}
				i++;
			}

			for (; i < chnls.length; i++) {
				chnls[i] = 1;
			}
		}
		return chnls[chnl - 1];
	}

	public boolean writeAdvancing(int kind, int lines, boolean lock, int len, int opts) {
	    boolean result = false;
		int totLinage = getTotLinage();
		super.write(lock,len);
        int rc;

		// Graphic print jobs set opts bit 1, which suppresses the carriage return after the
		// record.
		if (isGraphicPrinter()) {
			opts|=1;
		}
        switch (kind) {
        case 5:
			if (getChnlLine(lines)==1) {
				kind = 3;
			}
            break;
        case 6:
			if (getChnlLine(lines)==1) {
				kind = 4;
			}
            break;
        default:
            break;
        }
        
        switch (kind) {
		case 1:
			// Se scrive tropper linee
			if (result = checkOverflow(lines)) {
				// lo scrive la new page
				newPage(len,opts);
				// scrive la printVar alla riga 1
                rc=outFile.writeAdvancing(kind,1,getBufferAsVar(),len,opts);
				// porta alla riga 1
				linageCounter = 1;
			} else {
				// proviamo a scrivere dove dice l'utente
                rc=outFile.writeAdvancing(kind,lines,getBufferAsVar(),len,opts);
				// aggiustiamo il counter
				linageCounter += lines;
				// Overflow is checked against linage alone, and the footing check runs only when
				// no overflow occurred.
				result = checkFooting();
			} 	    	    
			break;
		case 2:
			// Se scrive tropper linee
			if (result = checkOverflow(lines)) {
				// scrive la printVar alla riga 1
                rc=outFile.writeAdvancing(kind,1,getBufferAsVar(),len,opts);
				// lo scrive la new page
				newPage(len,opts);
				// porta alla riga 1
				linageCounter = 1;
			} else {
				// proviamo a scrivere dove dice l'utente
                rc=outFile.writeAdvancing(kind,lines,getBufferAsVar(),len,opts);
				linageCounter += lines;
				result = checkFooting();
			}
			break;
        case 3:
            if (totLinage>0) {
            	// With a linage, the page break is done with newlines: for a total of 66 and the
            	// counter at 40, 27 newlines come before the record.
            	rc=outFile.writeAdvancing(1,totLinage - linageCounter+1,getBufferAsVar(),len,opts);
            } else {
            	rc=outFile.writeAdvancing(kind,lines,getBufferAsVar(),len,opts);
            }
			linageCounter=1;
            break;
        case 4:
            totLinage = getTotLinage();
            if (totLinage>0) {
            	rc=outFile.writeAdvancing(2,totLinage - linageCounter+1,getBufferAsVar(),len,opts);
            } else {
            	rc=outFile.writeAdvancing(kind,lines,getBufferAsVar(),len,opts);
            }
            linageCounter=1;            
            break;
        case 5:
			lines=getChnlLine(lines);
			// If the counter is already past the channel line, the output crosses to the next page
			// and down to that line. With totLinage 66, the counter at 40 and the channel on line
			// 5, that is 66-40+5 = 31 lines. Without a linage, a form feed and lines-1 newlines
			// are used instead.
			if (linageCounter > lines) {
				// andare a capo + salto del canale.
				ICobolVar cv=getBufferAsVar();
				totLinage = getTotLinage();
				if (totLinage > 0) {
					int adv=totLinage - linageCounter+lines;
					rc=outFile.writeAdvancing(1,adv,cv,len,opts);
				} else {
					rc=outFile.writeAdvancing(8,0,cv,0,0);
					rc=outFile.writeAdvancing(1,lines -1,cv,len,opts);
				}
			} else {
				ICobolVar cv=getBufferAsVar();
				rc=outFile.writeAdvancing(1,lines -linageCounter,cv,len,opts);
			}
			linageCounter=lines;            
            break;
		case 6:
			lines=getChnlLine(lines);
			// Since kind 6 writes the record before it moves, a counter already on the channel
			// line also crosses to the next page, which is why >= is used here.
			if (linageCounter >= lines) {
				// andare a capo + salto del canale.
				ICobolVar cv=getBufferAsVar();
				totLinage = getTotLinage();
				if (totLinage > 0) {
					int adv=totLinage - linageCounter+lines;
					rc=outFile.writeAdvancing(2,adv,cv,len,opts);
				} else {
					// Without a linage, the record is written with no advance, then a form feed,
					// then lines-1 newlines down to the channel line.
					rc=outFile.writeAdvancing(2,0,cv,len,opts);
					rc=outFile.writeAdvancing(8,0,cv,0,0);
					rc=outFile.writeAdvancing(7,lines -1,cv,len,opts);
				}
			} else {
				ICobolVar cv=getBufferAsVar();
				rc=outFile.writeAdvancing(2,lines -linageCounter,cv,len,opts);
			}
			// Afterwards the counter stands on the channel line itself.
			linageCounter=lines;            
            break;
        default:
            rc=outFile.writeAdvancing(kind,lines,getBufferAsVar(),len,opts);
        }
        // Any failure reported by the last Output call becomes a write error carrying that
        // Output's cobErrno.
        if (rc!=1) {
            CobolIOException.get(outFile.getCobErrno(), "", this,OP_WRITE);
        }
		return result;
	}
	
	public CobolFile setLinage(ICobolVar l) {
		// Clears footing, top and bottom at the same time; both overloads return this so calls can
		// be chained.
		return setLinage(l, null, null, null);
	}

	public CobolFile setLinage(ICobolVar l, ICobolVar f, ICobolVar t, ICobolVar b) {
		linage = l;
		footing = f;
		top = t;
		bottom = b;
		return this;
	}
	
	/**
	 * Parts that are null count as 0, so linage 60, top 3 and bottom 3 give 66; a result of 0
	 * means no page length is known.
	 */
	private int getTotLinage() {
		int result = 0;
			if (linage != null) {
				result += linage.toint();
			}
			if (top != null) {
				result += top.toint();
			}
			if (bottom != null) {
				result += bottom.toint();
			}
		return result;
	}
	
	public int linageCounter() {
		return linageCounter;
	}
	
	private boolean checkOverflow(int nLines) {
		// With linage 60 and the counter at 58, three more lines give 61, which is past the page,
		// so the result is true.
		if (linage != null && linageCounter + nLines > linage.toint()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean checkFooting() {
		if (footing != null && linageCounter >= footing.toint()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Skips the rest of the body plus the bottom and top margins using newlines only. For linage
	 * 60, counter 55, bottom 3 and top 3, that is 5+3+3 = 11 lines. Without a linage, nothing is
	 * written and the counter is not reset.
	 */
	private void newPage(int len, int opts) {
		if (linage != null) {
			int ll = linage.toint();
			int ln2Adv = 0;
			if (ll > linageCounter) {
				ln2Adv += ll - linageCounter;
			}
			if (bottom != null) {
				ln2Adv += bottom.toint();
			}
			if (top != null) {
				ln2Adv += top.toint();
			}
			if (ln2Adv > 0) {
            	int rc=outFile.writeAdvancing(7,ln2Adv,null,len,opts);
				if (rc != 1) {
					CobolIOException.get(outFile.getCobErrno(), "", this,
							OP_WRITE);
				}
			}

			linageCounter = 1;
		}
	}
	
	public NumericVar getLinageCounter() {
		return Factory.getNumLiteral(linageCounter,10,0,false);
	}

	/**
	 * devices files don't support rewrite
	 */
	public void rewrite(boolean lock, int len) {
		// Raises 101 with detail 01 when the file is open and 02 when it is closed.
		if (getOpenMode() != 0) {
			CobolIOException.get(101, "01", this, OP_REWRITE);
		} else {
			CobolIOException.get(101, "02", this, OP_REWRITE);
		}
	}

	/**
	 * devices files don't support delete
	 */
	public void delete() {
		if (getOpenMode() != 0) {
			CobolIOException.get(101, "01", this, OP_DELETE);
		} else {
			CobolIOException.get(101, "02", this, OP_DELETE);
		}
	}

	/**
	 * devices files don't support ordinal access
	 */
	public int readPrev(boolean lock, ICobolVar into) {
		// Raises runtime error 4 with the file's logical name.
		throw new VelteraRuntimeException(4, getLogicName());
	}
	
	/**
	 * devices files don't support keyed access
	 */
	public int readKey(ICobolVar[] key, boolean lock, ICobolVar into) {
		throw new VelteraRuntimeException(4, getLogicName());
	}

	/**
	 * devices files don't support keyed access
	 */
	public void start(ICobolVar[] key, int type, int keyLen) {
		throw new VelteraRuntimeException(4, getLogicName());
	}

	public void deleteFile(ICobolVar path) {
		super.deleteFile(path);
		// Only type 0 removes the OS path, through a new output instance; with the default Output,
		// a failed delete raises 203.
		switch (getFileType()) {
		case 0:
			outFile = getOutInstance();
			if (outFile.remove(File.get(getOsPath()))!=1) {
				CobolIOException.get(outFile.getCobErrno(), "", this, OP_DELETE_FILE);				
			}
			outFile = null;
			break;
		default:
			break;
		}
	}
}
