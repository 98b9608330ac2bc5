package com.veltera.debugger;

public class Expression {

}
