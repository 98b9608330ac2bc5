package com.veltera.rts;

public class MixingCharAndBytesException extends RuntimeException {
    public int getErrorCode() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
