package com.veltera.debugger;

public class VarName {
    public String getFullName() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getLength() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getOffset() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getType() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public String getValue() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
