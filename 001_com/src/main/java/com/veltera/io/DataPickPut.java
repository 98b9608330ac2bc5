package com.veltera.io;

public class DataPickPut {
    public byte[] fromCodeSet(byte[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static DataPickPut get() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static DataPickPut get(byte[] a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public byte[] toCodeSet(byte[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
