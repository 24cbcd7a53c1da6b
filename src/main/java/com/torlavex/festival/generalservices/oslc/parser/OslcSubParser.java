package com.torlavex.festival.generalservices.oslc.parser;

/**
 * A parser for one part of an OSLC query.
 */
public interface OslcSubParser {
	/**
	 * Parses this part of the query and returns true only on success.
	 */
	public boolean parse();
	
}
