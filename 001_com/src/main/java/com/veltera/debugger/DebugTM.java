/*
 * Splits a debugger command line into a token array and walks it with a single cursor, tokenIdx,
 * which every read, step-back and count method shares. The delimiters are kept as tokens. Spaces
 * and commas count as separators: getToken skips both, getAllToken skips neither, and
 * getTokenAndComma skips only spaces. getCommand reads the next word and matches it against the
 * command table, either as a whole word or by prefix. Markers capture the cursor so a caller can
 * rewind to it or render a slice of the tokens.
 */
package com.veltera.debugger;

import com.veltera.debugger.commands.DebugCommand;
import com.veltera.interfaces.debugger.IDebugTM;
import com.veltera.interfaces.debugger.IDebugTMMarker;

import java.util.StringTokenizer;

/**
 * Splits a debugger command line into tokens (separators included) and
 * resolves command names against the available debug commands.
 */
public class DebugTM implements IDebugTM {
    static final String rcsid = "$Id: DebugTM.java 23140 2017-01-13 08:55:38Z dev_user $";
    private String[] tokenBuffer;
    private int tokenIdx;

    private DebugCommand[] commands;

    public class Marker implements IDebugTMMarker {
    	private int idx; 
    	private Marker(int idx) {
        	this.idx = idx; 
        }
        
    }
        
    public DebugTM(String str, String delimiters, DebugCommand[] commands) {
        this.commands = commands;
        // With returnDelims set to true, each delimiter character becomes its own token, so "b
        // 10,20" yields "b", " ", "10", ",", "20". countTokens gives the exact size of the array
        // that the loop below fills.
        StringTokenizer st = new StringTokenizer(str, delimiters, true);
        tokenBuffer = new String[st.countTokens()];

        int count = 0;

        while (st.hasMoreTokens()) {
            tokenBuffer[count] = st.nextToken();
            count++;
        }
    }

    /**
     * Gives the opportunity for subclasses to use an alias for a command
     */
    protected String getCommandAlias(String commandStringId) {
		// Returning null keeps each command's own string id. A subclass that returns a non-null
		// value replaces that id for matching.
		return null;
    }
    
    @Override
    public int getCommand() throws DebuggerException {
        return getCommand(getToken());
    }
    
    @Override
    public int getCommand(String str) throws DebuggerException {
        int Return = DebuggerConstants.CMD_ERROR;
        String error = null;

        if (str == null) {
            // A null word means the line had no non-separator tokens left, and it is reported as
            // CMD_NULL instead of being thrown.
            return DebuggerConstants.CMD_NULL;
        }
        
        // '?' maps directly to command id 20
        if (str.equals("?")) {
        	return DebuggerConstants.HELP_COMMAND;
        }
        
        for (int j = 0; j < this.commands.length; j++) {
        	//--------------------------------------------
        	// Check the command string id
        	//--------------------------------------------
        	String cmdStringId = commands[j].getStringId();
        	
        	//--------------------------------------------
        	// Get the alias for that command (which could differ from the default)
        	//--------------------------------------------
        	String cmdAlias = getCommandAlias(cmdStringId);
        	if (cmdAlias != null) {
            	cmdStringId = cmdAlias;
        	}
        	
            if (commands[j].isWholeWord()) {
                if (cmdStringId.equalsIgnoreCase(str)) {
                    Return = commands[j].getId();

                    break;
                }
            } else {
                // Prefix matching works like this: with ids "break" and "bt", the input "b"
                // matches both. The first match sets Return and error to "b: break", and the
                // second appends ", bt" and resets Return to CMD_ERROR, which ends in
                // AMBIGUOUS_COMMAND. An input longer than an id fails the length check, so
                // substring cannot throw.
                if (cmdStringId.length() >= str.length()) {
                    if (cmdStringId.substring(0, str.length()).equalsIgnoreCase(str)) {
                        if (error == null) {
                            error = str + ": " + cmdStringId;
                            Return = commands[j].getId();
                        } else {
                            error += (", " + cmdStringId);
                            Return = DebuggerConstants.CMD_ERROR;
                        }
                    }
                }
            }
        }

        // CMD_ERROR with no collected text means that no command matched at all.
        if (Return == DebuggerConstants.CMD_ERROR) {
        	if (error == null) {
                throw new DebuggerException(DebuggerConstants.UNKNOWN_COMMAND, "'"+ str + "'");
        	}
            throw new DebuggerException(DebuggerConstants.AMBIGUOUS_COMMAND, error);
        }

        return Return;
    }

  
    @Override
    public Marker setMarker() {
    	// Keeps the exact position; toString(Marker, Marker) clamps the end index to stay in
    	// range after all tokens are consumed.
    	return new Marker(tokenIdx);
    }

    @Override
    public void rewindToMarker(IDebugTMMarker mk) {
    	// Only markers created by this class carry a cursor index.
    	if (!(mk instanceof Marker)) {
        	throw new IllegalArgumentException("" + mk);
        }
    	rewindToMarker((Marker) mk);	    
    }
    
    public void rewindToMarker(Marker mk) {
    	// Only the cursor is restored, and the tokens themselves are never changed, so the same
    	// marker can be reused.
    	tokenIdx = mk.idx;
    }

    /**
     * Returns the next token, separators included.
     */
    @Override
    public String getAllToken() {
        if (tokenIdx < tokenBuffer.length) {
            return tokenBuffer[tokenIdx++];
        }

        return null;
    }
    
    /**
     * Steps back by one token, separators included.
     */
    @Override
    public void ungetAllToken() {
        if (tokenIdx > 0) {
            tokenIdx--;
        }
    }

    /**
     * Steps back to the previous non-separator token.
     */
    @Override
    public void ungetToken() {
    	// Steps back one token at a time until it lands on a non-separator, so the next getToken
    	// returns that token again. At index 0 it stops even if that token is a separator.
    	while (tokenIdx > 0) {
            ungetAllToken();
            if (!isSeparator(tokenBuffer[tokenIdx]))
            	break;
    	}
    }
    
    //-----------------------------------------------------------------------------------------
    // Get token considering commas as a word
    //-----------------------------------------------------------------------------------------    
    @Override
    public String getTokenAndComma() {
        while (tokenIdx < tokenBuffer.length) {
        	String tk = getAllToken();
            if (tk.equals(",") || !isSeparator(tk)) {
                return tk;
            }
        }
        return null;
    }
    
    @Override
    public String getToken() {
        while (tokenIdx < tokenBuffer.length) {
        	String tk = getAllToken();
            if (!isSeparator(tk)) {
                return tk;
            }
        }
        return null;
    }

    /**
     * Counts the remaining tokens, separators included.
     */
    @Override
    public int countAllTokens() {
        return tokenBuffer.length - tokenIdx;
    }

    /**
     * Counts the remaining non-separator tokens.
     */
    @Override
    public int countTokens() {
        int Return = 0;
        int n = countAllTokens();

        for (int i = 0; i < n; i++) {
            // Scans forward from the cursor without moving it.
            if (!isSeparator(tokenBuffer[tokenIdx + i])) {
                ++Return;
            }
        }

        return Return;
    }
    
    /**
     * Only a single space or comma counts as a separator. Any other delimiter passed to the
     * constructor comes back from getToken as a word.
     */
    public static boolean isSeparator(String tk) {
    	return tk.equals(" ") || tk.equals(",");
    }

    public String toString(Marker beginMk, Marker endMk) {
    	// Both bounds are inclusive, and only the end is clamped. A begin marker taken after all 5
    	// tokens were read gives the range 5..4, which yields an empty string.
    	return toString(beginMk.idx, Math.min(endMk.idx, tokenBuffer.length - 1));
    }    
 
    @Override
    public String toString() {
    	return toString(0, tokenBuffer.length - 1);
    }
    
    /**
     * Joins the non-separator tokens in range with single spaces, so "a ,b" becomes "a b". The
     * trailing space is removed only when something was appended.
     */
    private String toString(int beginIdx, int endIdx) {
        StringBuffer Return = new StringBuffer();

        for (int i = beginIdx; i <= endIdx; i++) {
            if (!isSeparator(tokenBuffer[i])) {
                Return.append(tokenBuffer[i] + " ");
            }
        }
        if (Return.length() > 0)
        	Return.deleteCharAt(Return.length() - 1);

        return Return.toString();
    }

}
