package com.veltera.types;

public class Pic9Comp_5 extends NumericVar {
    public Pic9Comp_5(byte[] a0, int a1, int a2, boolean a3, int a4, int a5, Object a6, Object a7, Object a8, boolean a9, boolean a10) {
        super(a0, a1, a2, a4 + a5, a3, a5, (int[]) a6, (int[]) a7, (String) a8, a9);
    }
}
