/*
 * Handles a printer or line-sequential file on top of DeviceFile. Records are written through
 * outFile, normally followed by a carriage return. They are read from inpFile in chunks of the
 * buffer length, copied into the record buffer and, if given, into the target variable. peerOpen
 * lets the superclass open the streams and then sets the output minimum record size. peerClose
 * writes a form feed first when configured, while dfPeerClose lets subclasses close without it. A
 * national (IPicN) record buffer replaces the superclass buffer for both the variable and the char
 * view.
 */
package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IPicN;
import com.veltera.rts.MixingCharAndBytesException;
import com.veltera.rts.RuntimeErrorsNumbers;

import java.io.IOException;

/**
 * File handler for on-disk/printer files.
 * 
 */
public class PrinterFile extends DeviceFile implements CobolFile, RuntimeErrorsNumbers {

	/**
	 * Set only when the record buffer passed to a constructor is an IPicN, otherwise null, in
	 * which case the buffer getters use the superclass.
	 */
	private final IPicN nationalBuffer;
	private boolean cp;

    public PrinterFile(String nam,
                      int maxLen,
                      ICobolVar memBuf,
                      int minLen,
                      boolean opt,
                      boolean binary,
                      Class clazz)
    {
        super(nam, maxLen, memBuf, minLen, opt, binary, clazz);
        if (memBuf instanceof IPicN) {
		nationalBuffer = (IPicN) memBuf;
	} else {
		nationalBuffer = null;
	}
    }
    public PrinterFile(String nam,
            int maxLen,
            ICobolVar memBuf,
            int minLen,
            boolean opt,
            boolean binary,
            String clazz)
{
        super(nam, maxLen, memBuf, minLen, opt, binary, clazz);
        if (memBuf instanceof IPicN) {
		nationalBuffer = (IPicN) memBuf;
	} else {
		nationalBuffer = null;
	}
}
    public PrinterFile(String nam,
                       int maxLen,
                       ICobolVar memBuf,
                       int minLen,
                       boolean opt,
                       boolean binary)
    {
    	super(nam, maxLen, memBuf, minLen, opt, binary);
    	if (memBuf instanceof IPicN) {
		nationalBuffer = (IPicN) memBuf;
	} else {
		nationalBuffer = null;
	}
    }
    
    public PrinterFile(String nam,
            int maxLen,
            ICobolVar memBuf,
            int minLen,
            boolean opt)
	{
	super(nam, maxLen, memBuf, minLen, opt, false);
	if (memBuf instanceof IPicN) {
		nationalBuffer = (IPicN) memBuf;
	} else {
		nationalBuffer = null;
	}
	}
    
    public void setCp(boolean cp) {
		this.cp=cp;		
	}
    
    public boolean isCp() {
		return this.cp;		
	}
    
    public void peerOpen(String path, int openType, int lockType) {
        super.peerOpen(path,openType,lockType);
		if (outFile != null) {
			// Default is 1, and a negative configured value is clamped to 0; this applies only
			// when an output stream was opened.
			int minRecSize = Config.getProperty(".file.min_rec_size",
					".min_rec_size", 1);
			if (minRecSize < 0) {
				minRecSize = 0;
			}
			outFile.setMinRecSize(minRecSize);
		}
    }
	

	/**
	 * Passes opts 0, so the record is stripped and followed by a carriage return unless the
	 * printer is graphic.
	 */
	public final boolean write(boolean lock, int len) {
        return write(lock, len, 0);
    }

    public boolean write(boolean lock, int len, int opts) {
        super.write(lock, len);
        int rc;
        // bit 2: write without stripping, bit 1: no carriage return
        boolean strip = ((opts & 2) == 0);
        if ( ((opts & 1) != 0) || isGraphicPrinter()) {
            // non convenzionale
            rc = outFile.write(getBufferAsVar(),len, strip);
        } else {
            rc = outFile.write(getBufferAsVar(),len, strip);
            // a capo
            if (rc != 0) {
                // The carriage return is written only when the record write returned non-zero, and
                // its own result then replaces rc, so either write failing reaches the check
                // below.
                rc = outFile.write(0x0D);
            }
        }
        // Any result other than 1 raises a CobolIOException with the stream's errno and operation
        // 3; the method returns false in every case.
        if (rc != 1)
            CobolIOException.get(outFile.getCobErrno(), "", this, 3);
        return false;
    }

    public boolean writeAdvancing(int kind,
                                  int rowcol,
                                  boolean lock,
                                  int len,
                                  int opts)
    {
        // Bit 1 is forced for graphic printers, the same bit that makes write skip the carriage
        // return.
        if (isGraphicPrinter())
            opts |= 1;
        
        return super.writeAdvancing(kind,rowcol,lock,len,opts);
    }

    public int readNext(boolean lock, ICobolVar into) {
        return readNext(lock ? 1 : 0, into);
    }
    
    public int readNext(int lock, ICobolVar into) {
    	int result=0;
        // A lock of -1 passes unchanged, since and-ing with ~0 keeps it; any other value is masked
        // by lockMask. The superclass result is not used, because the record is read below.
        if (lock != -1) {
            lock &= lockMask; 
            super.readNext(lock,into);
        } else {
            super.readNext(lock &= ~0,into);
        }
        if (inpFile == null) {
            AtEndException.get(this, 6);
            return result;
        }

        try {
            byte in[];
            if (isBinary()) {
                in = new byte[getBufferLength()];
                result = inpFile.read(in, 0, getBufferLength());
                // A count of zero or less means end of file, and that count is returned after
                // AtEndException.
                if (result <= 0) {
                    AtEndException.get(this, 6);
                    return result;
                }
            } else {
                // The whole array, including positions the read left unfilled, is turned into
                // bytes with the platform default charset.
                char inc[] = new char[getBufferLength()];
                result = inpFile.read(inc, 0, getBufferLength());
                if (result <= 0) {
                    AtEndException.get(this, 6);
                    return result;
                }
                in = (new String(inc)).getBytes();
            }
            updateBuffer(in);

            if (into != null) {
                into.setUsingMaxLen(in);
            }
        }
        catch (IOException ex) {
         	CobolIOException.get(ex, this, 6);
        }
        // Returns the number of bytes or chars read, or 0 after an IOException.
        return result;
    }
    protected void peerClose(int opts) {
	checkFilePageEject(opts);
        super.peerClose(opts);
    }
    protected void checkFilePageEject(int opts) {
    	// The form feed (12) is written only when an output stream exists, page_eject_on_close is
    	// set and bit 1 of opts is clear.
    	if (outFile != null && Config.getProperty(".file.page_eject_on_close", false) && (opts & 1) == 0) {
    	    if (outFile instanceof DeviceFile.Output && ((DeviceFile.Output)outFile).isDirect()) {
                  // write the form feed, falling back to the buffer's own kind (bytes or chars) if they differ
                  DeviceFile.Output o = (DeviceFile.Output)outFile;
                  try {
                      o.write(12);
                  } catch (MixingCharAndBytesException e) {
                      // Code 3 retries the form feed as a byte and code 4 as a char; any other
                      // code leaves it unwritten.
                      if (e.getErrorCode()==3) {
                          o.writeByte((byte)'\f');
                      } else if (e.getErrorCode()==4) {
                          o.writeCharX((byte)'\f');
                      }
                  }
            } else {
                try {
                    outFile.write(12);
                } catch (MixingCharAndBytesException e) {
                    //in this case there is no error
                }
            }
    	}
    }
    /**
     * Closes through DeviceFile directly, skipping checkFilePageEject, for subclasses that write
     * their own form feed.
     */
    final protected void dfPeerClose(int opts) {
    	super.peerClose(opts) ;
    }
    
    public char[] getBufferAsChars() {
		// With a national buffer, the chars come from its basicToString text.
		if (nationalBuffer != null) {
			return nationalBuffer.basicToString().toCharArray();
		}
		return super.getBufferAsChars();
	}
    
    protected ICobolVar getBufferAsVar() {
		if (nationalBuffer != null) {
			return nationalBuffer;
		}
		return super.getBufferAsVar();
	}
}
