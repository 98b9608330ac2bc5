package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.IPicN;
import com.veltera.rts.MixingCharAndBytesException;
import com.veltera.rts.RuntimeErrorsNumbers;

import java.io.IOException;

public class PrinterFile extends DeviceFile implements com.veltera.io.CobolFile, RuntimeErrorsNumbers {

    private final IPicN nationalBuffer;
    private boolean cp;
/**
 * Datafile open
 *
 * @param nam Name of the related file. Used in debug and runtime error reporting
 * @param maxLen maximum length of the record
 * @param buf Pointer to the buffer (mem record) where to put the record
 * @param minRecSz minimum record length
 * @param optional Is the file optional?
 * @param clazz name of the class to use
 */
    public PrinterFile ( String nam, int maxLen, com.veltera.rts.ICobolVar buf, int minRecSz, boolean optional, boolean vLen, Class clazz)
    {
        super(nam, maxLen, buf, minRecSz, optional, vLen, clazz);
        if(buf instanceof IPicN) {
            nationalBuffer=(IPicN)buf;
        } else nationalBuffer=null;
    }

    public PrinterFile ( String nam, int maxLen, com.veltera.rts.ICobolVar buf, int minRecSz, boolean optional, boolean vLen, String clazz)
    {
        super(nam, maxLen, buf, minRecSz, optional, vLen, clazz);
        if(buf instanceof IPicN) {
            nationalBuffer=(IPicN)buf;
        } else nationalBuffer=null;
    }

    public PrinterFile ( String nam, int maxLen, com.veltera.rts.ICobolVar buf, int minRecSz, boolean optional, boolean vLen )
    {
        super(nam, maxLen, buf, minRecSz, optional, vLen);
        if(buf instanceof IPicN) {
            nationalBuffer=(IPicN)buf;
        } else nationalBuffer=null;
    }

    public PrinterFile ( String nam, int maxLen, com.veltera.rts.ICobolVar buf, int minRecSz, boolean optional )
    {
        super(nam, maxLen, buf, minRecSz, optional, false);
        if(buf instanceof IPicN) {
            nationalBuffer=(IPicN)buf;
        } else nationalBuffer=null;
    }

    
    
    public void setCp(boolean cp) {
        this.cp = cp;
    }

    public boolean isCp() {
        return cp;
    }

    public void peerOpen(String filenam,int openmode, int cob_openmode) {
        super.peerOpen(filenam, openmode, cob_openmode);
        if (outFile != null) {
            int minRecSize = com.veltera.rts.Config.getProperty(".file.min_rec_size", ".min_rec_size", 1);
            if(minRecSize<0) minRecSize=0;
            outFile.setMinRecSize(minRecSize);    
        }
    }
    
    
    public final boolean write(boolean optSupplied, int recLen) {
        return write(optSupplied,recLen,0);
    }

    /**
     * Write record
     */
    public boolean write(boolean optSupplied, int recLen, int flags) {
        super.write(optSupplied, recLen);
        int error=0;
        // Bit 2 of flags turns stripping off and bit 1 selects the path without CR; graphic
        // printers always take that path.
        boolean stripTrailingSpaces=(flags&2)==0;
        if((flags&1)!=0 || isGraphicPrinter()) {
            error=outFile.write(getBufferAsVar(), recLen, stripTrailingSpaces);
        } else {
            error=outFile.write(getBufferAsVar(), recLen, stripTrailingSpaces);
        /* we write CR only when writing in text mode */
            if(error!=0) {
                error=outFile.write(13);
            }
        }
        // Any result other than 1 from the final write is raised as a COBOL I/O error for the
        // write operation.
        if(error!=1) {
            com.veltera.io.CobolIOException.get(outFile.getCobErrno(), "",
                    this,OP_WRITE);
        }
        return false;
    }
    public boolean writeAdvancing(int write_option, int advancing, boolean optSupplied, int recLen, int flags) {
        // Forcing bit 1 keeps graphic printers from getting a CR after each record.
        if(isGraphicPrinter()) {
            /* if we are writing with Graphic output devices we do not want to input CR */
            flags|=1;
        }
        /* delegate to superclass */
            return super.writeAdvancing(write_option, advancing, optSupplied, recLen,flags);
    }

    public int readNext ( boolean lock, com.veltera.rts.ICobolVar to_ ) {
        return readNext(lock?1:0,to_);
    }

    public int readNext ( int lock, com.veltera.rts.ICobolVar to_ )
    {
        int Return=0;
        if(lock != -1)
            super.readNext(lock &= lockMask, to_);
        else
            super.readNext(lock &= ~0, to_);
        if(inpFile==null) {
            com.veltera.io.AtEndException.get(this,OP_READ_NEXT);
            return Return;
        }
        try {
            byte [] in;
            // Binary files read raw bytes, and text files read chars that are cut to the count
            // actually read and encoded with the platform default charset.
            if(isBinary()) {
                in = new byte [getBufferLength()];
                Return = inpFile.read(in,0,getBufferLength());
                // A read of 0 or -1 is treated as end of file.
                if(Return<=0) {
                    com.veltera.io.AtEndException.get(this,OP_READ_NEXT);
                    return Return;
                }
            } else {
                char [] inc = new char [getBufferLength()];
                Return = inpFile.read(inc,0,getBufferLength());
                if(Return<=0) {
                    com.veltera.io.AtEndException.get(this,OP_READ_NEXT);
                    return Return;
                }
                in = (new String(inc)).substring(0,Return).getBytes();
            }
            updateBuffer(in);
            if(to_!=null)
                to_.setUsingMaxLen(in);
        } catch (IOException e) {
            com.veltera.io.CobolIOException.get(e, this,OP_READ_NEXT);
        }
        return Return;
    }    
    @Override
    protected void peerClose(int closeopt) {
        // The page eject has to come before the stream is closed, or it could not be written.
        checkFilePageEject(closeopt);
        super.peerClose(closeopt);
    }
    /**
     * Emit a page eject at the end of the file if <i>page_eject_on_close</i>
     *  is set and close option flag 1 isn't set.
     */
    protected void checkFilePageEject(int closeopt) {
        if (outFile != null &&
                Config.getProperty(".file.page_eject_on_close", false) && (closeopt&1)==0) {
            if(outFile instanceof Output) {
                Output o = (Output) outFile;
                /* Direct output: write the form feed unless printing in background,
                 * falling back to the byte or char writer the stream accepts.
                 */
                if(o.isDirect()) {
                    // A direct output printing in background gets no form feed.
                    if(!o.printInBackground) {
                        try {
                            o.write(12);
                        } catch (MixingCharAndBytesException e) {
                            // Error code 3 falls back to a byte write and error code 4 falls back
                            // to a char write; any other code drops the form feed silently.
                            if(e.getErrorCode()==3) {
                                o.writeByte((byte)'\f');
                            } else if(e.getErrorCode()==4) {
                                o.writeCharX((byte)'\f');
                            }
                        }
                    }
                } else {
                    try {
                        outFile.write(12);
                    } catch (MixingCharAndBytesException e) {
                        /* a byte based stream rejects the char; ignore */
                    }
                }
            } else  {
                try {
                    outFile.write(12);
                } catch (MixingCharAndBytesException e) {
                   /* a byte based stream rejects the char; ignore */
                }
            }
        }

    }

    /**
     * Closes through the superclass only, skipping the page eject check.
     */
    final protected void dfPeerClose(int closeopt) {
        super.peerClose(closeopt);
    }

    public char [] getBufferAsChars() {
        if(nationalBuffer!=null) return nationalBuffer.basicToString().toCharArray();
        return super.getBufferAsChars();
    }
    protected com.veltera.rts.ICobolVar getBufferAsVar() {
        if(nationalBuffer!=null) return nationalBuffer;
        return super.getBufferAsVar();
    }   
}
