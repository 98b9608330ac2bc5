package com.veltera.io;

public class InvalidKeyException extends CobolIOException {
    public InvalidKeyException(int a0, String a1, BaseFile a2, int a3) {
    }
}
