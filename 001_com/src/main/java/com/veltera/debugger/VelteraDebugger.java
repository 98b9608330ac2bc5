package com.veltera.debugger;

public class VelteraDebugger {

}
