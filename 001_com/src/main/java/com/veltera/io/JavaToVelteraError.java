package com.veltera.io;

import java.io.IOException;

public class JavaToVelteraError {
    public static int map(IOException a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static int map(Exception a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
