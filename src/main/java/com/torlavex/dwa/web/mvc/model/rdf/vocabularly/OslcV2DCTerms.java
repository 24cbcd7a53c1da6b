package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

/**
 * Vocabularly definition for the dcterms namespace prefix for version 2.0
 * 
 */
public class OslcV2DCTerms extends OslcDCTerms {
	/** <p>The prefix used to designate the namespace</p> */
	private static final String nsPrefix = "dcterms";
	/**
	 * Hides OslcDCTerms's getNsPrefix. The term URIs are the same as in OslcV1DCTerms; only the
	 * prefix differs.
	 */
	public static String getNsPrefix(){
    	return nsPrefix;
    }
}
