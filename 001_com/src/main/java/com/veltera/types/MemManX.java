package com.veltera.types;

public class MemManX extends MemMan {
    public MemManX(byte[] a0) {
    }

    public MemManX(MemMan a0) {
    }
}
