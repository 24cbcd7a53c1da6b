/*
 * Holds the rdmrdf prefix, its base URI and one Property, trackedResourceSetProvider. The Property
 * is minted from a private Jena model, which must be declared above it because static fields
 * initialise top to bottom.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class RdmRdf {
	private static   final String nsPrefix = "rdmrdf";
	private static   final String uri      = "http://www.ibm.com/xmlns/rdm/rdf/#";
	
	private static   final Model model = ModelFactory.createDefaultModel();
	public static final Resource Namespace =model.createResource(uri);
	public static final Property trackedResourceSetProvider = model.createProperty(uri+"trackedResourceSetProvider");
	
	public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
}
