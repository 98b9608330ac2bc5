package com.veltera.io;

public interface DataStream {
    void setExtendedStatus(String a0);

    void setFileStatus(String a0);

    void setStatusMessage(String a0);
}
