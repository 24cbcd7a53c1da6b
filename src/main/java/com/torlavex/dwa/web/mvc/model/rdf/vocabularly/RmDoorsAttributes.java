/*
 * Supplies only the doorsAttribute prefix and its base URI; it creates no Jena model or constants.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

public class RmDoorsAttributes {
	private static   final String nsPrefix = "doorsAttribute";
	private static   final String uri      = "http://jazz.net/ns/rm/doors/attribute#";
	
	public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
}
