package com.veltera.rts;

public class RemoteConnections {
    public void load() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
