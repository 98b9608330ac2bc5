package com.veltera.rts;

public class SortKey {
    public SortKeyItem[] keyArray;

    public void setCollatingSequence(byte[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void setCollatingSequence(int[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
