package com.veltera.io;

public class PathTokenizer {
    public PathTokenizer(String a0) {
    }

    public int countTokens() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public String nextToken() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
