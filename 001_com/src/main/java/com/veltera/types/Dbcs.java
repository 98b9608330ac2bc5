package com.veltera.types;

public class Dbcs {
    public static byte[][] dbcs;

    public static byte[] fillBA;

    public static byte[] hwBA;

    public static byte[] lwBA;

    public static byte[] quoteBA;

    public static byte[] slashBA;

    public static byte[] zeroBA;
}
