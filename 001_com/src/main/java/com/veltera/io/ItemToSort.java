package com.veltera.io;

import com.veltera.rts.SortKeyItem;

public class ItemToSort {
    public byte[] memory;

    public ItemToSort(SortKeyItem[] a0, byte[] a1) {
    }

    public int compareTo(ItemToSort a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
