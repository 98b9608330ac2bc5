package com.veltera.io;

public class FileTypeManager {
    public static Class getIndexIn() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Class getInput() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Class getLineSequential() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Class getLineSequential(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Class getOutput() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Class getRelative() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Class getRelative(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Class getSequential(boolean a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Class getSequential(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
