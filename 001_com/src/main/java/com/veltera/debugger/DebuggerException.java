package com.veltera.debugger;

public class DebuggerException extends Exception {
    public DebuggerException(int a0) {
    }

    public DebuggerException(int a0, String a1) {
    }
}
