package com.veltera.debugger;

public class Watch {

}
