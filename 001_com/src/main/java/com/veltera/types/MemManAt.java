package com.veltera.types;

public class MemManAt extends MemMan {
    public MemManAt(CobolVar a0) {
    }
}
