package com.veltera.types;

public class MemManSync extends MemMan {
    public MemManSync(MemMan a0) {
    }
}
