package com.veltera.rts;

public class VelteraSystem {

    public static void destroyEnv(Thread a0) {
        throw new UnsupportedOperationException("SKELETON");
    }


    public static Object get(Class a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static EsqlRuntime getIfExists(Class a0, Thread a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void set(Class a0, Object a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void setLoaded(Class a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
