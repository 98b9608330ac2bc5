package com.veltera.io;

import com.veltera.rts.ICobolVar;

public interface CobolFile extends DataStream {
    String[] LOCK = null;

    String[] OPEN = null;

    String[] START = null;

    void close();

    void finalize();

    void open(ICobolVar a0, int a1, int a2);

    int readNext(boolean a0, ICobolVar a1);

    void updateBuffer(byte[] a0);

    boolean write(boolean a0, int a1);
}
