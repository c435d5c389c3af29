package com.syrorio.rt.util;

/**
 * Something that can show a message to the user, e.g. the identifier errors of
 * AgoIdentifierManager.displayIdentifierError.
 */
public interface AgiMessageDisplay
{
	/**
	 * Show the given, already formatted, message.
	 */
	void displayMessage( String message );
}
