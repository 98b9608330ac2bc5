package com.veltera.rts;

public class RuntimeProperties {
    public static int getBuildMainNumber() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static String getFullVersionNumber() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static int getReleaseNumber() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static int getSpNumber() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static int getVersionNumber() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
