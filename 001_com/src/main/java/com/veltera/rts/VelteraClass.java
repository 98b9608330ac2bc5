package com.veltera.rts;

public interface VelteraClass {
    int velteraRequired();

    int velteraVersion();
}
