package com.veltera.debugger;

public class Breakpoint {

}
