package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

/**
 * Vocabularly definition for the dc namespace prefix for version 1.0
 * 
 */
public class OslcV1DCTerms extends OslcDCTerms {
	/** <p>The prefix used to designate the namespace</p> */
	private static final String nsPrefix = "dc";
	/**
	 * Hides OslcDCTerms's getNsPrefix, so only the class named at the call site decides between
	 * "dc" and "dcterms".
	 */
	public static String getNsPrefix(){
    	return nsPrefix;
    }
}
