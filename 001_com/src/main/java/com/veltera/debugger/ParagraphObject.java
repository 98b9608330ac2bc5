package com.veltera.debugger;

public class ParagraphObject {
    public String getProgName() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
