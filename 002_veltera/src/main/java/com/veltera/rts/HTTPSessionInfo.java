/*
 * Holds a session identifier given at construction and returns it unchanged.
 */
package com.veltera.rts;

public class HTTPSessionInfo {
    
    private final String sessionId;
    
    public HTTPSessionInfo(String si) {
        this.sessionId = si;
    }
    
    public String getSessionId() {
        return sessionId;
    }
}
