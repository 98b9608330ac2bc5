package com.veltera.interfaces.debugger;

public interface ITree {

}
