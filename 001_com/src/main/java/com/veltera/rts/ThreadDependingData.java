package com.veltera.rts;

import com.veltera.io.BaseFile;

public class ThreadDependingData {
    public BaseFile lastUsedFile;

    public long pidLock;

    public Object sqlca;
}
