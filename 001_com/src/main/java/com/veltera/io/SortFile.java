package com.veltera.io;

import com.veltera.rts.SortKeyItem;
import java.io.IOException;

public class SortFile {
    public ItemToSort buffer;

    public SortFile(int a0, SortKeyItem[] a1) {
    }

    public void close() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void create() throws IOException {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void finalize() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isAtEnd() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void openRead() throws IOException {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void read() throws IOException {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void write(ItemToSort a0) throws IOException {
        throw new UnsupportedOperationException("SKELETON");
    }
}
