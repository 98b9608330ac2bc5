package com.veltera.rts;

public class Memory {
    public void put(int a0, byte a1) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
