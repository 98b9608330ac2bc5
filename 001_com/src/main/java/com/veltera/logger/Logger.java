package com.veltera.logger;

import java.io.IOException;

public interface Logger {
    void close();

    String getFileName();

    boolean info(String a0);

    void setFileName(Object a0) throws IOException;

    void setFileName(String a0, int a1, int a2, boolean a3) throws IOException;
}
