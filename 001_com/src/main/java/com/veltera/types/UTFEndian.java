package com.veltera.types;

public class UTFEndian {
    public char[] byteToChar(byte[] a0, int a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public byte[] charToByte(char[] a0, byte[] a1, int a2, int a3) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static UTFEndian noo() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void swapByteArray(byte[] a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
