package com.veltera.rts;

import java.io.IOException;

public interface DynamicInput {
    int close();

    int getCobErrno();

    int open(String a0, int a1, int a2, int a3, boolean a4, boolean a5, boolean a6, boolean a7);

    int read(byte[] a0, int a1, int a2) throws IOException;

    int read(char[] a0, int a1, int a2) throws IOException;

    String readLine() throws IOException;
}
