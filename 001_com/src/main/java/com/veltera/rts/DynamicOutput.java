package com.veltera.rts;

public interface DynamicOutput {
    int close();

    int flush();

    int getCobErrno();

    default boolean isDirect() {
        throw new UnsupportedOperationException("SKELETON");
    }

    int open(String a0, int a1, int a2, int a3, boolean a4, boolean a5, boolean a6, boolean a7, boolean a8);

    int remove(java.io.File a0);

    void setMinRecSize(int a0);

    int write(int a0);

    int write(ICobolVar a0, int a1, boolean a2);

    int writeAdvancing(int a0, int a1, ICobolVar a2, int a3, int a4);

    default void writeByte(byte a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    default void writeCharX(byte a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
