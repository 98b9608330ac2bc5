package com.veltera.interfaces.debugger;

import com.veltera.debugger.DebuggerException;

/**
 * The token manager of a debugger command line: reads the tokens (with or without the separators),
 * steps back, marks and rewinds, and resolves command words to command ids.
 */
public interface IDebugTM {

	/**
	 * Remaining tokens, separators included.
	 */
	int countAllTokens();

	/**
	 * Remaining tokens, separators not counted.
	 */
	int countTokens();

	/**
	 * Next token, separators included; null at the end.
	 */
	String getAllToken();

	/**
	 * Resolves the next word to a command id.
	 */
	int getCommand() throws DebuggerException;

	/**
	 * Resolves the given word to a command id.
	 */
	int getCommand(String str) throws DebuggerException;

	/**
	 * Next token that is not a separator; null at the end.
	 */
	String getToken();

	/**
	 * Like getToken, but a comma is returned as a token.
	 */
	String getTokenAndComma();

	/**
	 * Goes back to the position given by setMarker, so the tokens read since then are read again.
	 */
	void rewindToMarker(IDebugTMMarker marker);

	/**
	 * Records the current position, so that a parse that fails can go back there with
	 * rewindToMarker.
	 */
	IDebugTMMarker setMarker();

	void ungetAllToken();

	void ungetToken();
}
