package com.veltera.gui;

import java.io.IOException;

public class ScreenUtility {
    public static void handleIOException(IOException a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
