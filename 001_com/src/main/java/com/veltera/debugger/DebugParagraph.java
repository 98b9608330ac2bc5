package com.veltera.debugger;

public class DebugParagraph {

}
