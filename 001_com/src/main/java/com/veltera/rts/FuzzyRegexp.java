package com.veltera.rts;

public class FuzzyRegexp {
    public FuzzyRegexp(String a0, boolean a1) {
    }

    public boolean isInDistance(int a0, String a1) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
