package com.veltera.rts;

public class SortKeyItem {
    public SortKeyItem(boolean a0, int a1, int a2, int a3, int a4, SortKey a5) {
    }

    public void removeOffset(int a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
