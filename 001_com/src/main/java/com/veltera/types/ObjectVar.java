package com.veltera.types;

import com.veltera.rts.EsqlCursor;

public abstract class ObjectVar extends CobolVar {
    public ObjectVar(byte[] a0, int a1, int a2, int[] a3, int[] a4, String a5, boolean a6) {
        super(a0, a1, a2, a3, a4, a5, a6);
    }

    public void free() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public EsqlCursor getId() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Object getId(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setId(Object a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static long ssetId(Object a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
