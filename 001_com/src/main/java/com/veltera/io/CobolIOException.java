package com.veltera.io;

public class CobolIOException extends RuntimeException {
    public static void get(Exception a0, DataStream a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void get(int a0, String a1, DataStream a2, int a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getErrNum() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
