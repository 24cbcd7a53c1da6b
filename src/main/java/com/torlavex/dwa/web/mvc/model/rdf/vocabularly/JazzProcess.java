/*
 * Defines three Jena properties in one namespace, each the namespace string with its local name
 * appended, plus accessors for the prefix and namespace.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;

public class JazzProcess {
	
	private static final String nsPrefix = "proc";
	private static final String uri = "http://jazz.net/xmlns/prod/jazz/process/1.0/";
	/**
	 * Private and never returned; it exists only to create the properties below and holds no
	 * statements.
	 */
	private static final Model model = ModelFactory.createDefaultModel();

	public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
	
	/** property declarations */
	public static final Property supportLinkDiscoveryViaOSLCQueries = model
			.createProperty(uri + "supportLinkDiscoveryViaOSLCQueries");
	public static final Property discoversLinkType = model
			.createProperty(uri + "discoversLinkType");
	public static final Property globalConfigurationAware = model
			.createProperty(uri + "globalConfigurationAware");

}
