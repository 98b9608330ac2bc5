package com.veltera.types;

public class PicBinary extends NumericVar {
    public PicBinary(long a0, int a1, boolean a2, int a3, int a4, boolean a5) {
        super(new byte[a1], 0, a1, a3 + a4, a2, a4, null, null, null, a5);
    }

    public long getLong() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public String toString(boolean a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
