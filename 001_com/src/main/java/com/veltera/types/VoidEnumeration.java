package com.veltera.types;

import java.util.Enumeration;

public class VoidEnumeration implements Enumeration {
    public boolean hasMoreElements() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public Object nextElement() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
