package com.veltera.debugger;

public class DebugLine {

}
