package com.veltera.rts.print;

import java.io.IOException;

public class LocalSpoolPrinter {
    public static SpoolPrinterInterface get(boolean a0, boolean a1, boolean a2, String a3, boolean a4) throws IOException {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static boolean handleDashQPrinter(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
