package com.veltera.debugger;

public class ThreadObject {
    public ParagraphObject[] getParStack() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
