package com.veltera.rts;

public class Base64 {
    public static byte[] decode(byte[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static byte[] encode(byte[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static byte[] encode(byte[] a0, int a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
