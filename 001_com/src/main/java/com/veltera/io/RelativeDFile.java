/*
 * A relative file built on the IndexFile machinery with no keys. The implementation class is
 * either the one given to the constructor or FileTypeManager's relative default. A per-file
 * override can be named by configuration through isRelInConfig.
 */
package com.veltera.io;

import com.veltera.rts.Config;
import com.veltera.rts.DynamicFile;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.KeyDescription;

import java.io.File;

public class RelativeDFile extends IndexFile {

    public static final KeyDescription[] KEYS = new KeyDescription[0];
    
    public RelativeDFile(String nam, int maxLen, ICobolVar buf, int minRecSz, boolean optional, int openmode) {
        super(nam, maxLen, buf, minRecSz, optional, openmode);
    }

    public RelativeDFile(String nam, int maxLen, ICobolVar buf, int minRecSz, boolean optional, int openmode ,Class cls) {
        super(nam, maxLen, buf, minRecSz, optional, openmode, cls);
    }
    public RelativeDFile(String nam, int maxLen, ICobolVar buf, int minRecSz, boolean optional, int openmode ,String cls) {
        super(nam, maxLen, buf, minRecSz, optional, openmode,cls);
    }
    
    protected Class getClazz() {
        // An explicit class given to the constructor takes precedence over the relative default.
        if (_clazz!=null) return super.getClazz();
        return FileTypeManager.getRelative();
    }
    protected KeyDescription[] getKeys() {
        return KEYS;
    }
    public final static DynamicFile isRelInConfig(String name) {
        if (name != null) {
            name = new File(name).getName();//remove path from name
            // Only the file's base name is used, lower-cased with '-' mapped to '_', so
            // "dir/Cust-Rel" reads ".file.relative.cust_rel"; reflection failures while
            // instantiating the named class are rethrown as VelteraRuntimeException.
            String prop = Config.getProperty(".file.relative."
                    + name.toLowerCase().replace('-', '_'), null);
            if (prop != null) {
                try {
                    return (DynamicFile)FileTypeManager.getRelative(prop).newInstance();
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
        return isRelInConfig(name);
    }
    public static DynamicFile getDefaultRelDynamicFile(String name) {
        return getDefaultDynamicFile(name, FileTypeManager.getRelative());
    }


}
