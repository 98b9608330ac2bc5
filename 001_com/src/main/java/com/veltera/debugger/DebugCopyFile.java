package com.veltera.debugger;

public class DebugCopyFile {

}
