package com.veltera.io;

import IT.gallaza.isam.IsamException;
import IT.gallaza.isam.OSFile;
import com.veltera.rts.KeyDescription;
import java.util.Hashtable;

public class DynamicRelative {
    public Hashtable allLocks;

    public int errno;

    public boolean exclusiveLock;

    public int maxRecordSize;

    public int minRecordSize;

    public boolean multipleLock;

    public int openMode;

    public boolean readLock;

    public OSFile theFile;

    public int getCobErrno() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public String getDescription() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int mapError(IsamException a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int open(String a0, int a1, int a2, KeyDescription[] a3, int a4, int a5, int a6, int a7, boolean a8, boolean a9) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
