package com.veltera.types;

public class ArrayCache {
    public ArrayCache(int a0) {
    }

    public void clear() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public CobolVar get(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void put(CobolVar a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
