/*
 * Supplies fixed RDF terms: a prefix, a namespace string, and Jena resources and a property, each
 * built as the namespace plus a local name.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class AccessContext {

	private static final String nsPrefix = "acc";
	private static final String uri = "http://open-services.net/ns/core/acc#";
	/**
	 * Serves only to create the terms below and must stay declared above them, since static fields
	 * initialize in textual order.
	 */
	private static final Model model = ModelFactory.createDefaultModel();
	
    public static String getNsPrefix() {
		return nsPrefix;
	}
	
	public static String getURI() {
		return uri;
	}
	
	/** class declarations */
    public static final Resource AccessContext = model.createResource(uri + "AccessContext");
    public static final Resource AccessContextList = model.createResource(uri + "AccessContextList");
    
    /** property declarations */
    public static final Property accessContext = model.createProperty(uri + "accessContext");
}
