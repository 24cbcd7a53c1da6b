/*
 * Holds a prefix, a namespace and two Jena terms for code that builds or reads RDF with this
 * vocabulary.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class Acme {

	private static final String nsPrefix = "acme";
	private static final String uri = "http://acme.example.com/xmlns/";
	private static final Model model = ModelFactory.createDefaultModel();

	public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
	
	/** class declarations */
	public static final Resource Namespace = model.createResource(uri);
	
	/** property declarations */
	public static final Property processLinkage = model.createProperty(uri + "processLinkage");

}
