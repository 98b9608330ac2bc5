/*
 * Implements a line sequential device file whose records are text lines. Writing emits the record
 * buffer and then the platform line separator. Reading takes one line, encodes it to bytes and
 * copies them into the record buffer and an optional target. When the record buffer is national
 * (IPicN), it is used directly as the write source and the character view. Trailing-space
 * stripping and a minimum record size come from configuration, read when the file is opened.
 */
package com.veltera.io;

import com.veltera.rts.IPicN;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * This is the class implementing a LINE SEQUENTIAL file.
 */


public class LineSeqFile extends DeviceFile
        implements com.veltera.io.CobolFile, com.veltera.rts.RuntimeErrorsNumbers
{
    /**
     * The charset for decoding read lines to record bytes comes from the ".encoding" property,
     * defaulting to the encoding an OutputStreamWriter reports for the platform.
     */
    public static final String encoding = com.veltera.rts.Config.getProperty(
                    ".encoding", (new
                            OutputStreamWriter(new ByteArrayOutputStream())).getEncoding());
    /**
     * Non-null only when the record buffer is national; the buffer accessors below then return it
     * instead of the superclass view.
     */
    private final IPicN nationalBuffer;

    int minRecSize;
    boolean stripTrailingSpace = false;

    private static final com.veltera.types.PicX eol = new com.veltera.types.PicX
            (System.getProperty("line.separator", "\n"));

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

    public LineSeqFile ( String nam, int maxLen, com.veltera.rts.ICobolVar buf, int minRecSz, boolean optional, Class clazz)
    {
    	super(nam, maxLen, buf, minRecSz, optional, false, clazz);
        if(buf instanceof IPicN) {
            nationalBuffer=(IPicN)buf;
        } else nationalBuffer=null;
    }

    public LineSeqFile ( String nam, int maxLen, com.veltera.rts.ICobolVar buf, int minRecSz, boolean optional, String clazz)
    {
        super(nam, maxLen, buf, minRecSz, optional, false, clazz);
        if(buf instanceof IPicN) {
            nationalBuffer=(IPicN)buf;
        } else nationalBuffer=null;
    }

    public LineSeqFile ( String nam, int maxLen, com.veltera.rts.ICobolVar buf, int minRecSz, boolean optional )
    {
        super(nam, maxLen, buf, minRecSz, optional, false);
        if(buf instanceof IPicN) {
            nationalBuffer=(IPicN)buf;
        } else nationalBuffer=null;
    }

    public void peerOpen(String filenam,int openmode, int cob_openmode) {
        // The current flag is passed as the default, so a prior setTrailingSpaces call survives
        // unless configuration sets the property explicitly.
        stripTrailingSpace = com.veltera.rts.Config.getProperty(".file.strip_trailing_spaces", ".strip_trailing_spaces", stripTrailingSpace);
        super.peerOpen(filenam,openmode,cob_openmode);
        if (stripTrailingSpace && outFile!=null) {
            // The minimum record size only applies when stripping is on, so a fully blank line is
            // not shortened below it; negative values clamp to 0.
            minRecSize = com.veltera.rts.Config.getProperty(".file.min_rec_size", ".min_rec_size", 1);
            if(minRecSize<0) minRecSize=0;
            outFile.setMinRecSize(minRecSize);
        }   
    }

    public boolean write(boolean optSupplied, int recLen) {
        super.write(optSupplied, recLen);
        // The record and the line separator are written in order; a 0 from either write reports
        // the stream's error, and short-circuiting skips the separator when the record write
        // failed.
        if (outFile.write(getBufferAsVar(), recLen,stripTrailingSpace) == 0
                || outFile.write(eol,eol.length(), false) == 0) {
            CobolIOException.get(outFile.getCobErrno(), "", this,OP_WRITE);
        }
        return false;
    }

    /**
     * Write record
     */
    public boolean write(boolean optSupplied, int recLen, int flags) {
        return write(optSupplied, recLen);
    }
    public boolean writeAdvancing(int write_option, int advancing, boolean optSupplied, int recLen, int flags) {
        super.write(optSupplied, recLen);
        // flag 2 disables stripping of trailing spaces
        if(stripTrailingSpace) {
            // Bit 2 of flags means keep trailing spaces, so it is cleared or set to match
            // stripTrailingSpace before the fixed advancing arguments 2 and 1 are passed on.
            flags&=~2;
        } else {
            flags|=2;
        }
        return super.writeAdvancing(2, 1, optSupplied, recLen, flags);
    }

    public int readNext ( boolean lock, com.veltera.rts.ICobolVar to_ ) {
        return readNext(lock?1:0,to_);
    }

    public int readNext ( int lock, com.veltera.rts.ICobolVar to_ )
    {
        int Return=0;
        // A lock of -1 passes through unchanged (ANDing with ~0 is a no-op); any other value is
        // limited to the bits in lockMask.
        if(lock != -1)
            super.readNext(lock &= lockMask, to_);
        else
            super.readNext(lock &= ~0, to_);
        if(inpFile==null) {
            com.veltera.io.AtEndException.get(this,OP_READ_NEXT);
            return Return;
        }
        try {
            String s=inpFile.readLine();
            if(s==null) {
                com.veltera.io.AtEndException.get(this,OP_READ_NEXT);
                return Return;
            }
            byte [] in = s.getBytes(encoding);
            // The returned length is the line's byte count in the configured encoding, which can
            // differ from its character count for multibyte text.
            Return = in.length;
            updateBuffer(in);
            if(to_!=null)
                to_.setUsingMaxLen(in);
        } catch (IOException e) {
            com.veltera.io.CobolIOException.get(e, this,OP_READ_NEXT);
        }
        return Return;
    }
    private void myWrite(char [] ca) throws IOException {
        for(int i=0; i<ca.length; i++) {
            outFile.write(ca[i]);
        }
    }
    public char [] getBufferAsChars() {
        if(nationalBuffer!=null) return nationalBuffer.basicToString().toCharArray();
        return super.getBufferAsChars();
    }
    protected com.veltera.rts.ICobolVar getBufferAsVar() {
        if(nationalBuffer!=null) return nationalBuffer;
        return super.getBufferAsVar();
    }
    /**
     * Forces stripping on; peerOpen then keeps it unless configuration overrides it.
     */
    public void setTrailingSpaces() {
        stripTrailingSpace=true;
    }
}
