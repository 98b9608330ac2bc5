package com.veltera.rts;

public interface IPicN extends ICobolVar {
    String basicToString();
}
