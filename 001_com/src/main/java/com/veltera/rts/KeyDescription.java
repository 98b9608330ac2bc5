package com.veltera.rts;

public class KeyDescription {
    public Segment[] segment;

    public KeyDescription(short a0, boolean a1) {
    }

    public short getNumSegments() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isDup() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setSegment(int a0, short a1, short a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static class Segment {
        public int offset;

        public int size;
    }
}
