package com.veltera.io;

public class AtEndException extends CobolIOException {
    public AtEndException(BaseFile a0, int a1) {
    }

    public static void get(DataStream a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
