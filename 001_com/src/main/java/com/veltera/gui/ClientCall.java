package com.veltera.gui;

public class ClientCall {

}
