package com.veltera.debugger;

public class Condition {

}
