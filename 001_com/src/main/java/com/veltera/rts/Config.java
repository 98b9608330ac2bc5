package com.veltera.rts;

import java.util.Hashtable;

public class Config {
    public static void addPropertyChangeListener(FactoryData a0) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static String getPrefix() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static boolean getProperty(String a0, boolean a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static String getProperty(String a0, Object a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static int getProperty(String a0, int a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static boolean getProperty(String a0, String a1, boolean a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static int getProperty(Config a0, String a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static String getProperty(Config a0, String a1, String a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static boolean getProperty(Config a0, String a1, boolean a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static String getProperty(String a0, String a1, Object a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static int getProperty(String a0, String a1, int a2) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static Hashtable getSqlDecode() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static boolean isTrue(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }


    public static void putProperty(byte[] a0, byte[] a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void setProperty(String a0, String a1) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public static void unsetProperty(String a0) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
