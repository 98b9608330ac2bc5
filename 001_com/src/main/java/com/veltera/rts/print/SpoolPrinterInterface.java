package com.veltera.rts.print;

import java.io.IOException;

public interface SpoolPrinterInterface {
    void flush();

    IOException printAndClose();

    boolean setup() throws IOException;

    void write(int a0);

    void write(byte[] a0, int a1, int a2);

    void write(char[] a0, int a1, int a2);

    void writeBytes(byte[] a0);

    void writeBytes(byte[] a0, int a1, int a2);
}
