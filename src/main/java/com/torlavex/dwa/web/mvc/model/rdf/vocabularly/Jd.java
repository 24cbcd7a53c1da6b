/*
 * Supplies terms for one namespace: a resource for the namespace itself, a class resource and six
 * properties, each formed as the namespace plus a local name.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class Jd {
	
	private static final String nsPrefix = "jd";
	private static final String uri = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/";
	/**
	 * Must be declared before the term fields: static initializers run top to bottom, and a term
	 * created first would fail on a null model.
	 */
	private static final Model model = ModelFactory.createDefaultModel();

	public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
	
	/** class declarations */
	public static final Resource Namespace = model.createResource(uri);
	/**
	 * Unlike the namespace resource above, this appends a local name, giving a class term.
	 */
	public static final Resource Application = model.createResource(uri + "Application");
	
	/** property declarations */
	public static final Property oslcCatalogs = model.createProperty(uri + "oslcCatalogs");
	public static final Property registration = model.createProperty(uri + "registration");
	public static final Property rootServices = model.createProperty(uri + "rootServices");
	public static final Property domain = model.createProperty(uri + "domain");
	public static final Property contextRoot = model.createProperty(uri + "contextRoot");
	public static final Property service = model.createProperty(uri + "service");
	
}
