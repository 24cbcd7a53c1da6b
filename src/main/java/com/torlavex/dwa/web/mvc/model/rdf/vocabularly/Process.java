/*
 * Defines Jena Resource and Property constants for the process namespace: a class resource for
 * project areas, plus properties for access visibility, summary and the project-area link.
 * getNsPrefix and getURI return the prefix and the base URI that every constant is built from.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class Process {
	private static   final String nsPrefix = "process";
	private static   final String uri      = "http://jazz.net/ns/process#";
	/**
	 * Static fields initialise in textual order, so this model must stay above the constants that
	 * use it. It only mints URI-named objects and is not filled with statements here.
	 */
	private static   final Model model = ModelFactory.createDefaultModel();
	public static final Resource Namespace =model.createResource(uri);
	public static final Resource ProjectArea = model.createResource(uri+"ProjectArea");
	
	public static final Property isAccessVisibleToMembers     = model.createProperty(uri+"isAccessVisibleToMembers");
	public static final Property isAccessPublic               = model.createProperty(uri+"isAccessPublic");
	public static final Property isAccessVisibleToAccessList  = model.createProperty(uri+"isAccessVisibleToAccessList");
    public static final Property summary                      = model.createProperty(uri+"summary");
	public static final Property projectArea                  = model.createProperty(uri+"projectArea");
                                                            
    public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
}
