/*
 * A line sequential file built on the IndexFile machinery with no keys. Unless the constructor
 * gave an explicit class, the implementation class comes from FileTypeManager. A per-file override
 * can be named by configuration through isLSeqInConfig. Writes can optionally drop trailing spaces
 * from the record length.
 */
package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.DynamicFile;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.KeyDescription;

import java.io.File;

public class LineSequentialDFile extends IndexFile {
    public static final KeyDescription[] KEYS = new KeyDescription[0];
    boolean stripTrailingSpaces=false;

    public LineSequentialDFile(String nam, int maxLen,
            com.veltera.rts.ICobolVar buf, int minRecSz,
            boolean optional, int openmode) {
        super(nam, maxLen, buf, minRecSz, optional, openmode);
    }

    public LineSequentialDFile(String nam, int maxLen,
            ICobolVar buf, int minRecSz,
            boolean optional, int openmode, Class cls) {
        super(nam, maxLen, buf, minRecSz, optional, openmode, cls);
    }
    public LineSequentialDFile(String nam, int maxLen,
            ICobolVar buf, int minRecSz,
            boolean optional, int openmode, String cls) {
        super(nam, maxLen, buf, minRecSz, optional, openmode, cls);
    }
    /**
     * An explicit class given to the constructor wins over the line sequential default.
     */
    protected Class getClazz() {
        if (_clazz!=null) return super.getClazz();

        return FileTypeManager.getLineSequential();
    }
    protected KeyDescription[] getKeys() {
        return KEYS;
    }
    public static final DynamicFile isLSeqInConfig(String name) {
        if (name != null) {
            //remove path from name
            name = new File(name).getName();
            // The lookup key uses only the file's last path element, lower-cased with '-' turned
            // into '_', so "/data/My-File.txt" reads ".file.linesequential.my_file.txt"; a found
            // class is instantiated with its no-argument constructor.
            String prop = Config.getProperty(".file.linesequential."
                    + name.toLowerCase().replace('-', '_'), null);
            if (prop != null) {
                try {
                    return (DynamicFile) FileTypeManager.getLineSequential(prop)
                            .newInstance();
                } catch (IllegalAccessException e) {
                    throw new VelteraRuntimeException(e);
                } catch (InstantiationException e) {
                    throw new VelteraRuntimeException(e);
                }
            }
        }
        return null;
    }
    protected DynamicFile isInConfig(String name) {
        return isLSeqInConfig(name);
    }
    public static DynamicFile getDefaultLSeqDynamicFile(String name) {
        return getDefaultDynamicFile(name, FileTypeManager.getLineSequential());
    }

    
    
    
    public boolean write(boolean optSupplied, int recLen) {
        int l=recLen;
        String s="";
        // When stripping is on, the length is recomputed from the buffer's string form by counting
        // back over trailing spaces, so "AB  " writes 2 and an all-space record writes 0.
        if(stripTrailingSpaces) {
            s=getBufferAsVar().toString();
            l=s.length();
            while(l>0 && s.charAt(l-1)==' ') l--;
        }
        return super.write(optSupplied, l);
    }    
    public void setTrailingSpaces() {
        stripTrailingSpaces=true;
    }

}
