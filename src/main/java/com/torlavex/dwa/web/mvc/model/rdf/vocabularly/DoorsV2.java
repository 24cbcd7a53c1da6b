/*
 * Supplies a second namespace of this vocabulary as a resource plus eight properties, each keyed
 * by a local name appended to the namespace.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class DoorsV2 {
	
	/**
	 * Shared with DoorsV1, so registering both in one prefix mapping leaves only the last
	 * namespace bound to this prefix.
	 */
	private static final String nsPrefix = "doors";
	private static final String uri = "http://jazz.net/doors/xmlns/prod/jazz/doors/2.0/";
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
	public static final Property external = model.createProperty(uri + "external");
	public static final Property run = model.createProperty(uri + "run");
	/**
	 * This and the next field differ only by case; URIs are case-sensitive, so they name two
	 * distinct terms.
	 */
	public static final Property dxlService = model.createProperty(uri + "dxlService");
	public static final Property DxlService = model.createProperty(uri + "DxlService");
	public static final Property DxlServiceResult = model.createProperty(uri + "DxlServiceResult");
	public static final Property arguments = model.createProperty(uri + "arguments");
	public static final Property help = model.createProperty(uri + "help");
	public static final Property result = model.createProperty(uri + "result");

}
