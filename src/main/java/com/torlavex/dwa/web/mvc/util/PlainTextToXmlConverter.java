package com.torlavex.dwa.web.mvc.util;

/*
 * This is a translator from plain text to XML text - a character by character search and replace of the
 * characters < > & ' " with their XML entities.
 */
public class PlainTextToXmlConverter {
	/**
	 * A null input returns null, and an empty string returns an empty string.
	 */
	public static String transform( String plainText ) {
		if ( plainText == null ) {
			return plainText; // null passes through
		} // END: if text is null

		StringBuilder encodedText = new StringBuilder();
		// This seed value is overwritten before it is ever read.
		char charRead = (char) 1; // Seed with non zero, non special
		for ( int i = 0; i < plainText.length(); i++ ) {
			charRead = plainText.charAt( i );
			switch ( charRead ) {
			case '<':
				encodedText.append( "&lt;" );
				break;

			case '>':
				encodedText.append( "&gt;" );
				break;

			case '&':
				encodedText.append( "&amp;" );
				break;

			// Both quote characters are encoded, so the result can also be placed inside an
			// attribute value delimited by either kind of quote.
			case '\'':
				encodedText.append( "&apos;" );
				break;

			case '\"':
				encodedText.append( "&quot;" );
				break;

			default:
				encodedText.append( String.valueOf( charRead ) );
				break;
			} // END: select character to convert
		} // END: for all characters

		return encodedText.toString();
	}

}
