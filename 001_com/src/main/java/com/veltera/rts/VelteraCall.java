package com.veltera.rts;

public interface VelteraCall {
    Object call(Object[] a0);
}
