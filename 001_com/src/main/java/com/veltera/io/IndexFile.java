package com.veltera.io;

import com.veltera.rts.DynamicFile;
import com.veltera.rts.ICobolVar;

public abstract class IndexFile extends BaseFile {
    public Class _clazz;

    public IndexFile(String a0, int a1, ICobolVar a2, int a3, boolean a4, int a5) {
        super(a0, a1, a2, a3, a4, a5);
    }

    public IndexFile(String a0, int a1, ICobolVar a2, int a3, boolean a4, int a5, Class a6) {
        super(a0, a1, a2, a3, a4, a5);
    }

    public IndexFile(String a0, int a1, ICobolVar a2, int a3, boolean a4, int a5, String a6) {
        super(a0, a1, a2, a3, a4, a5);
    }

    protected Class getClazz() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static DynamicFile getDefaultDynamicFile(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static DynamicFile getDefaultDynamicFile(String a0, Class a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void peerClose(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void peerOpen(String a0, int a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
