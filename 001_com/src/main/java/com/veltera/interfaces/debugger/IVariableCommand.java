package com.veltera.interfaces.debugger;

public interface IVariableCommand {

}
