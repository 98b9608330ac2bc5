package com.veltera.types;

public abstract class PicNativeBinary extends NumericVar {
    public PicNativeBinary(byte[] a0, int a1, int a2, boolean a3, int a4, int a5, int[] a6, int[] a7, String a8, boolean a9) {
        super(a0, a1, a2, a4, a3, a5, a6, a7, a8, a9);
    }

    public PicNativeBinary(CobolVar a0, int a1, int a2, boolean a3, int a4, int a5, int[] a6, int[] a7, String a8, boolean a9) {
        super(a0, a1, a2, a4, a3, a5, a6, a7, a8, a9);
    }

    public int getLongFromMem(byte[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void internalSet(byte[] a0, long a1) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
