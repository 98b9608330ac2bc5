package com.veltera.interfaces.debugger;

import com.veltera.debugger.DebuggerException;

public interface IDebugTM {
    int countAllTokens();

    int countTokens();

    String getAllToken();

    int getCommand() throws DebuggerException;

    int getCommand(String a0) throws DebuggerException;

    String getToken();

    String getTokenAndComma();

    void rewindToMarker(IDebugTMMarker a0);

    IDebugTMMarker setMarker();

    void ungetAllToken();

    void ungetToken();
}
