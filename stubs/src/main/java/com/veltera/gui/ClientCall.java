/*
 * Stand-in for the GUI client link (the thin client that runs a program's screens remotely).
 * The client is outside this project; FactoryData only keeps a reference of this type, which
 * stays null without a client.
 */
package com.veltera.gui;

public class ClientCall {
}
