package com.veltera.rts;

public class File {
    public static java.io.File get(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static String getcwd(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static boolean isAbsolute(String a0, java.io.File a1) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
